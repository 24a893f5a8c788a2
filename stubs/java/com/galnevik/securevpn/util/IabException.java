// Stand-in for Google's in-app billing helper exception: carries the failed IabResult.
package com.galnevik.securevpn.util;

public class IabException extends Exception {
    private final IabResult mResult;

    public IabException(IabResult result) {
        super(result.getMessage());
        mResult = result;
    }

    public IabResult getResult() {
        return mResult;
    }
}
