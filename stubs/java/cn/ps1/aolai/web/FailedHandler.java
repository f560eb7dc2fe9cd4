/*
 * Stand-in for the cn.ps1.aolai framework (not served to this project): written from its callers.
 */
package cn.ps1.aolai.web;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

import cn.ps1.aolai.utils.FailedException;

/**
 * Answers a FailedException as a failed JSON answer that carries its code.
 */
@RestControllerAdvice
public class FailedHandler {

    @ExceptionHandler(FailedException.class)
    public Map<String, String> failed(FailedException e) {
        Map<String, String> result = new HashMap<>();
        result.put("status", "0");
        String code = e.getMessage();
        result.put("code", code == null || code.isEmpty() ? "invalidParams" : code);
        if (e.getDetail() != null) {
            result.put("detail", e.getDetail());
        }
        return result;
    }
}
