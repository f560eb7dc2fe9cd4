/*
 * Sign-in stand-in (the sign-in service is not rebuilt): each /w/ request names its caller by the
 * headers userId (the employee's empUid) and userComp (the company), and is refused without them.
 */
package cn.ps1.aolai.web;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class SignInFilter extends OncePerRequestFilter {

    @Override
    protected boolean shouldNotFilter(HttpServletRequest req) {
        return !req.getRequestURI().startsWith(req.getContextPath() + "/w/");
    }

    @Override
    protected void doFilterInternal(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
            throws ServletException, IOException {
        String userId = req.getHeader("userId");
        String userComp = req.getHeader("userComp");
        if (userId == null || userId.isEmpty() || userComp == null || userComp.isEmpty()) {
            res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            res.setContentType("application/json;charset=UTF-8");
            res.getWriter().write("{\"status\":\"0\",\"code\":\"denyAccess\"}");
            return;
        }
        req.setAttribute("userId", userId);
        req.setAttribute("userComp", userComp);
        chain.doFilter(req, res);
    }
}
