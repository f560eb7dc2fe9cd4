/*
 * Stand-in for the cn.ps1.aolai framework (not served to this project): written from its callers.
 */
package cn.ps1.aolai.utils;

/**
 * A failure that ends a request: the handler answers it as a failed JSON answer carrying the code.
 */
public class FailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String detail;

    public FailedException() {
        this("", null);
    }

    public FailedException(String code) {
        this(code, null);
    }

    public FailedException(String code, String detail) {
        super(code);
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }
}
