/*
 * Stand-in for two outside servers that can't be had here, served by this program under /stub:
 * the user directory (users and departments per company, read from the data file that the
 * setting stub.directory.file names) and the message gateway (prints each message it receives).
 */
package cn.ps1.stub;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import com.fasterxml.jackson.databind.ObjectMapper;

@RestController
@RequestMapping("/stub")
public class DirectoryGateway {

    @Value("${stub.directory.file}")
    private String file;

    /** The users or depts of a company. */
    @GetMapping("/directory/{kind}")
    public Object directory(@PathVariable String kind, @RequestParam String comp) throws IOException {
        Map<?, ?> data = new ObjectMapper().readValue(new File(file), Map.class);
        Map<?, ?> company = (Map<?, ?>) data.get(comp);
        return company == null || company.get(kind) == null ? new ArrayList<>() : company.get(kind);
    }

    @PostMapping("/gateway")
    public String gateway(@RequestBody String message) {
        System.out.println("[gateway] message: " + message);
        return "{\"sent\":true}";
    }
}
