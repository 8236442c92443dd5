package net.zalvovan.m.billing.raven.refer;

/**
 * The outcome of an IAP call: a response code (an IAPResponse, a billing server code or a -86xxxxx
 * detail of a subscription check), a detail code (e.g. Play's BillingResponseCode under
 * MARKET_ERROR) and a message. The IAPResponse codes reach the game as they are.
 */
public class IAPResult {

    public enum IAPResponse {
        RESPONSE_OK(0, "Success"),
        ITEM_INVALIDATE(1000, "The item is invalid."),
        PARAMETER_INVALIDATE(1001, "The parameter is invalid."),
        INITIALIZE_FAIL(1002, "IAP is not initialized."),
        MARKET_ERROR(1003, "Market error occurred."),
        EXCEPTION_OCCURE(1004, "An exception occurred."),
        RESPONSE_PENDING(1005, "The purchase is pending."),
        NO_SUPPORTED_API(1006, "This API is not supported."),
        BILL_SERVER_ERROR(1007, "Billing server error."),
        BILL_REGIST_ERROR(1008, "The transaction could not be registered."),
        BILL_VERIFY_ERROR(1009, "The transaction could not be verified.");

        private final int response;
        private final String message;

        IAPResponse(int response, String message) {
            this.response = response;
            this.message = message;
        }

        public int getResponse() {
            return response;
        }

        public String getMessage() {
            return message;
        }
    }

    private final int response;
    private int detailCode;
    private final String message;

    public IAPResult(int response, int detailCode, String message) {
        this.response = response;
        this.detailCode = detailCode;
        this.message = message;
    }

    public IAPResult(int response, String message) {
        this(response, 0, message);
    }

    public IAPResult(IAPResponse response) {
        this(response.getResponse(), response.getMessage());
    }

    /** The message is IAPResponse's for its codes, else empty. */
    public IAPResult(int response) {
        this(response, messageOf(response));
    }

    private static String messageOf(int response) {
        for (IAPResponse r : IAPResponse.values()) {
            if (r.getResponse() == response) return r.getMessage();
        }
        return "";
    }

    public boolean isSuccess() {
        return response == IAPResponse.RESPONSE_OK.getResponse();
    }

    public int getResponse() {
        return response;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public void setDetailCode(int detailCode) {
        this.detailCode = detailCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "IAPResult{response=" + response + ", detailCode=" + detailCode + ", message=" + message + "}";
    }
}
