// Stand-in for the federation server SDK's selector result; not the real SDK.
package com.teltatec.sdk;

public class AuthenticationSelectorContext {

    public enum ResultType { CONTEXT }

    private ResultType resultType;
    private String result;

    public void setResultType(ResultType resultType) { this.resultType = resultType; }

    public String getResult() { return result; }

    public void setResult(String result) { this.result = result; }
}
