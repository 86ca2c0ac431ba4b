// Stand-in for the platform's dialog description: what a dialog shows and how it may be closed, made by its builder.
package ctrip.base.component.dialog;

public class CtripDialogExchangeModel {
    CtripDialogType type;
    String tag;
    String positiveText;
    String negativeText;
    String dialogContext;
    boolean bussinessCancleable;
    boolean backable = true;
    boolean spaceable = true;

    public static class CtripDialogExchangeModelBuilder {
        private final CtripDialogExchangeModel model = new CtripDialogExchangeModel();

        public CtripDialogExchangeModelBuilder(CtripDialogType type, String tag) {
            model.type = type;
            model.tag = tag;
        }

        public CtripDialogExchangeModelBuilder setPostiveText(String text) {
            model.positiveText = text;
            return this;
        }

        public CtripDialogExchangeModelBuilder setNegativeText(String text) {
            model.negativeText = text;
            return this;
        }

        public CtripDialogExchangeModelBuilder setDialogContext(String text) {
            model.dialogContext = text;
            return this;
        }

        public CtripDialogExchangeModelBuilder setBussinessCancleable(boolean cancelable) {
            model.bussinessCancleable = cancelable;
            return this;
        }

        public CtripDialogExchangeModelBuilder setBackable(boolean backable) {
            model.backable = backable;
            return this;
        }

        public CtripDialogExchangeModelBuilder setSpaceable(boolean spaceable) {
            model.spaceable = spaceable;
            return this;
        }

        public CtripDialogExchangeModel creat() {
            return model;
        }
    }
}
