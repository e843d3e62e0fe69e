/*
 * Spring MVC controller that takes its greeting through the constructor: GET /hello answers "hello
 * " plus the greeting, and POST /items/{id} answers "item" without reading the id.
 */
package plugins;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/** A plugin's Spring MVC controller, with a greeting from the root context. */
@Controller
public class HelloController {

    private final String _greeting;

    public HelloController(String greeting) {
        _greeting = greeting;
    }

    @GetMapping("/hello")
    @ResponseBody
    public String hello() {
        return "hello " + _greeting;
    }

    @PostMapping("/items/{id}")
    @ResponseBody
    public String item() {
        return "item";
    }
}
