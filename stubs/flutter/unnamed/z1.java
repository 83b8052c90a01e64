/* Stand-in for the charset holder that MainActivity takes UTF-8 from. */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class z1 {
    public static final Charset a = StandardCharsets.UTF_8;
}
