/*
 * Declares a generic callback type whose only member is a result-code enum pairing each outcome
 * with an integer value and a short message.
 */
package ctrip.android.tour.im.callback;

public interface CTChatCallBack<T> {

    enum ErrorCode{

        SUCCESS(0, "Success."),
        FAILED(1, "Failed."),
        EXCEPTION(-1, "Exception");

        private int value;
        private String message;

        ErrorCode(int val, String message){
            this.value = val;
            this.message = message;
        }

        public int getValue(){
            return value;
        }

        public String getMessage(){
            return message;
        }

    }
}
