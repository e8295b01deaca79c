// The library's example: starts LormeTix against an authorization server, prints what it answered,
// then stops. Run: java -cp "target/classes:target/dependency/*" example/Example.java <url> <appKey>
import com.lormetix.Attr;
import com.lormetix.LormeTix;
import com.lormetix.config.AuthConfig;

import java.nio.file.Files;

public class Example {

    /**
     * args[0] is the server's base url and args[1] the app key; with fewer than two arguments the
     * array access throws before anything starts.
     */
    public static void main(String[] args) throws Exception {
        AuthConfig config = new AuthConfig();
        config.setUrl(args[0]);
        config.setAppKey(args[1]);

        LormeTix lormeTix = new LormeTix().loadConfig(config)
                .setCourseRootPath(Files.createTempDirectory("lormetix").toString())
                .start();
        // An empty message with canEncrypt true means the server granted the token.
        System.out.println("message: " + Attr.getMessage());
        System.out.println("canEncrypt: " + Attr.canEncrypt);

        lormeTix.stop();
        // exit ends the JVM whatever threads are still running.
        System.exit(0);
    }
}
