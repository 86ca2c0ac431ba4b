/*
 * Names the server services as enum constants. TourServerSenderManager builds each request address
 * from a constant's name(), so renaming or retyping a constant changes the path that gets posted
 * to. Adding a service means adding a constant whose name matches the server path exactly.
 */
package ctrip.android.tour.business.config;

/**
 * The services the module calls; a constant's name is its path on the server. ENUM_END names none.
 */
public enum RequestUrlsEnum {
    IndexAggregateAssignGroupMember,
    IndexApplyJoinGroup,
    IndexAssignOtherGroupMember,
    IndexEventOperateSend,
    IndexGetAdvisorEventV2New,
    IndexGetAdvisorSummaryListByUids,
    IndexGetBasicGroupInfo,
    IndexGetGroup,
    IndexGetIMChatSummary,
    IndexGetIMSessionUrls,
    IndexMD5Token,
    IndexQueryAdvisorEventResult,
    IndexQueryAnswerFromRobotV2,
    IndexQueryMenuAnswer,
    IndexQueryMenuQuestions,
    IndexQuerySelfMenuAnswer,
    IndexQuestionWithTransferFlag,
    IndexSendCardMessage,
    IndexVtmChatSessionSource,
    IndexVtmImChatSessionSourceGetInfo,
    IndexVtmImGetBulletinInfos,
    IndexVtmImGetGroupGuide,
    IndexVtmImGetGroupToolBar,
    IndexVtmImGetLeaderInfo,
    IndexVtmImGetUserDisabledInfo,
    IndexVtmImGetUserIntegral,
    IndexVtmImHomeApplyExitGroup,
    IndexVtmImIsShowCustomerService,
    IndexVtmImRewardLeaderIntegral,
    IndexVtmImTourGroupUpdateMessageViewTime,
    ENUM_END
}
