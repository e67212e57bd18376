package ga.app.radioafriquefrance.widgets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class JSONRetriever {

    // Returns the body, or what was read of it ("" at worst) when the request fails, never null.
    public static String mainGet(String url) {
        StringBuilder body = new StringBuilder();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openConnection().getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                body.append(line);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return body.toString();
    }
}
