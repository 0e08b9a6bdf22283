package com.elritia.phoenix.util;

/**
 * The outcome of a billing request: the billing service's response code (0 is success) and a
 * message for the log.
 */
public class IabResult
{
    private int response;
    private String message;
    
    public IabResult(int response, String message)
    {
        this.response = response;
        this.message = message;
    }
    
    public int getResponse()
    {
        return response;
    }
    
    public boolean isSuccess()
    {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
    
    public boolean isFailure()
    {
        return isSuccess() == false;
    }
    
    @Override
    public String toString()
    {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
