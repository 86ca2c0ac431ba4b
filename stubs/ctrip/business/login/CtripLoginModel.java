// Stand-in for the platform's login request: what kind of login a screen asks for.
package ctrip.business.login;

public class CtripLoginModel {
    int loginType;
    String tag;
    boolean showMember;

    public static class LoginModelBuilder {
        private final CtripLoginModel model = new CtripLoginModel();

        public LoginModelBuilder(int loginType, String tag) {
            model.loginType = loginType;
            model.tag = tag;
        }

        public LoginModelBuilder setShowMemberOrNot(boolean showMember) {
            model.showMember = showMember;
            return this;
        }

        public CtripLoginModel creat() {
            return model;
        }
    }
}
