/*
 * Stand-in for the cn.ps1.aolai framework (not served to this project): written from its callers.
 */
package cn.ps1.aolai.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Static access to the application context, for classes that Spring does not create.
 */
@Component
public class SpringContext implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext ctx) {
        setContext(ctx);
    }

    private static void setContext(ApplicationContext ctx) {
        context = ctx;
    }

    public static Object getBean(String name) {
        return context.getBean(name);
    }
}
