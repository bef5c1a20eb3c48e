package net.zalvovan.m.billing.raven.refer;

/** Stand-in for the billing library's IAPResult (the library cannot be had here; see IAP): response 0 is success. */
public class IAPResult {
    private final int response;
    private final int detailCode;
    private final String message;

    public IAPResult(int response, int detailCode, String message) {
        this.response = response;
        this.detailCode = detailCode;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IAP.RESPONSE_OK;
    }

    public int getResponse() {
        return response;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public String getMessage() {
        return message;
    }
}
