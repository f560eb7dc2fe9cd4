package cn.ps1.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Calls the routes as a signed-in caller of the company named after the test class, on the real
 * context and MariaDB; the company's rows are removed before and after each test.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
public abstract class ApiTest {

    private static final String[] TABLES = {"biz", "chose", "enum", "emp", "form", "inform", "job", "mode",
        "node", "orgn", "rank", "task", "tmpl", "work", "dept"};

    @Autowired protected MockMvc mvc;
    @Autowired protected JdbcTemplate jdbc;
    protected final ObjectMapper json = new ObjectMapper();

    protected String comp() {
        return getClass().getSimpleName();
    }

    @BeforeEach
    @AfterEach
    void clean() {
        for (String t : TABLES) {
            String table = "emp".equals(t) ? "FF_EMPLOYEE" : "enum".equals(t) ? "FF_ENUM" : "FF_" + t.toUpperCase();
            jdbc.update("DELETE FROM " + table + " WHERE " + t + "Comp = ?", comp());
        }
    }

    /** The whole answer of a route, called by user with a body (a JSON text or an object). */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> post(String route, String user, Object body) throws Exception {
        String text = body instanceof String ? (String) body : json.writeValueAsString(body);
        String res = mvc.perform(MockMvcRequestBuilders.post("/w/" + route).header("userId", user)
                .header("userComp", comp()).contentType(MediaType.APPLICATION_JSON).content(text))
                .andReturn().getResponse().getContentAsString();
        return json.readValue(res, Map.class);
    }

    /** The result of a route that must succeed. */
    @SuppressWarnings("unchecked")
    protected <T> T ok(String route, String user, Object body) throws Exception {
        Map<String, Object> res = post(route, user, body);
        assertEquals("1", res.get("status"), route + " " + res);
        return (T) res.get("result");
    }

    /** The code of a route that must fail. */
    protected String fail(String route, String user, Object body) throws Exception {
        Map<String, Object> res = post(route, user, body);
        assertEquals("0", res.get("status"), route + " " + res);
        return (String) res.get("code");
    }
}
