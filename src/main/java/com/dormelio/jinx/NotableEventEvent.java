package com.dormelio.jinx;

import java.util.EventObject;

/**
 * A notable event: a category naming what happened and any data that goes with it.
 */
public class NotableEventEvent extends EventObject
{
   private String category;
   private Object data;

   public NotableEventEvent(Object src, String category, Object data)
   {
      super(src);
      this.category = category;
      this.data = data;
   }

   public String getCategory()
   {
      return category;
   }

   public Object getData()
   {
      return data;
   }
}
