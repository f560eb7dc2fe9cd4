/*
 * Checks that a caller named through ok gets the job list, empty here, and that the same request
 * naming no caller is refused.
 */
package cn.ps1.soar;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

class SignInTest extends ApiTest {

    @Test
    void callerNamedByHeadersElseRefused() throws Exception {
        List<?> jobs = ok("getJobList", "admin", "{}");
        assertTrue(jobs.isEmpty());
        // MockMvc adds no caller headers here, hence 401.
        mvc.perform(MockMvcRequestBuilders.post("/w/getJobList").content("{}")).andExpect(status().isUnauthorized());
    }
}
