package plugins;

import java.io.IOException;

import javax.servlet.jsp.tagext.SimpleTagSupport;

/** A plugin's JSP tag: writes a greeting. */
public class HelloTag extends SimpleTagSupport {

    @Override
    public void doTag() throws IOException {
        getJspContext().getOut().print("hello from a tag");
    }
}
