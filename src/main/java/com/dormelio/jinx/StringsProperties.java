package com.dormelio.jinx;

/**
 * Keys of the package string bundle, com/dormelio/jinx/Strings.properties.
 */
public final class StringsProperties {
    /** Icon name of an index entry of unknown module */
    public static final String VCRFILE_UNKNOWNMODULEINDEXICON = "VCRFile.unknownModuleIndexIcon";
    /** Kind text of an index entry of unknown kind */
    public static final String VCRFILE_UNKNOWNKINDINDEXTEXT = "VCRFile.unknownKindIndexText";
    /** Detail text of the place-holding index entry */
    public static final String VCRFILE_PLACEHOLDERINDEXTEXT = "VCRFile.placeholderIndexText";
    /** Recording shorter than its header */
    public static final String VCRFILE_SHORTFILEHEADERMSG = "VCRFile.shortFileHeaderMsg";
    /** Recording ends before the header's last time; {0} seconds missing */
    public static final String VCRFILE_MISSINGTIMEMSG = "VCRFile.missingTimeMsg";
    /** Recording ends inside an entry */
    public static final String VCRFILE_UNEXPECTEDEOFMSG = "VCRFile.unexpectedEOFMsg";
    /** Header is not that of a recording */
    public static final String VCRFILE_BADFILEHEADERMSG = "VCRFile.badFileHeaderMsg";
    /** Entry with an unknown magic number */
    public static final String VCRFILE_BADJUJUMSG = "VCRFile.badJujuMsg";
    /** Checksum mismatch; {0} the file position */
    public static final String VCRFILE_BADCKSUMMSG = "VCRFile.badCksumMsg";
    /** Index mark that cannot be decoded */
    public static final String VCRFILE_BADINDEXDATAMSG = "VCRFile.badIndexDataMsg";

    private StringsProperties() {
    }
}
