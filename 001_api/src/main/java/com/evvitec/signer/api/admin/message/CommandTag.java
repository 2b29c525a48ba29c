/*
 * Maps each admin command and response kind to a fixed integer tag and back again. Tags sit in
 * numbered groups with gaps (no constant has 109 or 114 to 129), so a constant's ordinal is not
 * its tag. Converting in the other direction goes through valueOf(int), not the enum's own
 * valueOf(String).
 */
package com.evvitec.signer.api.admin.message;

/**
 * The CommandTag contains the unique tag for commands and responses.
 */
public enum CommandTag {
    Noop(100),
    Logon(101),
    Logoff(102),

    GetRoles(103),
    LoadRoles(104),

    SetSettings(105),
    GetSettings(106),

    SetGeneralSettings(107),
    GetGeneralSettings(108),

    ListAdmins(110),
    CreateAdmin(111),
    ModifyAdmin(112),
    DeleteAdmin(113),

    CreateKey(130),
    CreateKeyPair(131),
    ExportPublicKey(132),

    ListZones(140),
    CreateZone(141),
    ModifyZone(142),
    DisableZone(143),

    ListPolicies(150),
    CreatePolicy(151),
    ModifyPolicy(152),
    ListCommandPolicies(153),
    ModifyCommandPolicy(154),


    ListAuditLog(180),
    ExportAuditLog(181),
    PurgeAuditLog(182),


    ListUsageLog(183),
    GetUsageLogEntriesToExport(184),
    ExportUsageLogEntries(185),
    PurgeUsageLog(186),


    ListUsers(190),
    CreateUser(191),
    GetUser(192),
    DeleteUser(193),

    AssignZoneToUser(194),
    AssignPrivilegeToUser(195),
    AssignPrivilegeWithCertRequestToUser(196),
    RevokePrivilegeFromUser(197),

    SetUserState(198),
    ResetPassword(199),
    SetCertificate(200),
    GetTemporarySuspension(201),
    ClearTemporarySuspension(202),
    ListUserPrivileges(203),

    AddCertificateToIdp(220),
    RemoveIdpCertificate(221),
    ListIdpCertificates(222),

    AddIdpProfile(230),
    ModifyIdpProfile(231),
    ListIdpProfiles(232),

    AddSamlProfile(240),
    ModifySamlProfile(241),
    ListSamlProfiles(242),

    AuditLogSmartCardLoginFailed(250);


    /**
     * This tag, not ordinal(), identifies the constant, so reordering or inserting constants keeps
     * existing tags stable.
     */
    private final int intTag;

    private CommandTag(final int intTag) {
        this.intTag = intTag;
    }

    /**
     * @return The integer tag.
     */
    public int getIntTag() {
        return intTag;
    }

    /**
     * Get the command tag from its identifier.
     *
     * @param tag A tag.
     * @return The command tag.
     */
    public static CommandTag valueOf(int tag) {
        // Scans values() in declaration order and returns the first match. Every tag in the list
        // is distinct, so that match is the only one.
        for (CommandTag t : values())
            if (tag == t.getIntTag())
                return t;

        // An unknown number fails here instead of returning null. For example, valueOf(109) throws
        // because no constant is declared with 109.
        throw new IndexOutOfBoundsException("No such command tag: " + tag);
    }
}
