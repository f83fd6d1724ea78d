/*
 * Stand-in for Daily Quote's quote server, which can't be had here: the day's quote and a plain
 * background for each theme in stubs/quotes.txt. Run: java stubs/quoteserver/QuoteServer.java [port]
 */
package quoteserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class QuoteServer
{
    public static void main(String[] args) throws IOException
    {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    //Starts serving on localhost at the port; the caller stops the server it gets back
    public static HttpServer start(int port) throws IOException
    {
        //quotes.txt: the theme, a tab and the quote, one a line
        final Map<String, List<String>> quotes = new HashMap<String, List<String>>();
        for(String line : Files.readAllLines(Paths.get("stubs", "quotes.txt"), StandardCharsets.UTF_8))
        {
            String[] parts = line.split("\t", 2);
            quotes.computeIfAbsent(parts[0], k -> new ArrayList<String>()).add(parts[1]);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> answer(exchange, quotes));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Map<String, List<String>> quotes) throws IOException
    {
        String query = exchange.getRequestURI().getRawQuery();
        String theme = query != null && query.startsWith("theme=") ? URLDecoder.decode(query.substring(6), "UTF-8") : "";
        List<String> themeQuotes = quotes.get(theme);
        String path = exchange.getRequestURI().getPath();
        LocalDate today = LocalDate.now();
        byte[] body;
        //An unknown theme gets 404
        if(themeQuotes == null)
            path = "";

        if(path.equals("/quote"))
        {
            //The same quote all day, the next one the next day
            body = themeQuotes.get((int) (today.toEpochDay() % themeQuotes.size())).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        }
        else if(path.equals("/background"))
        {
            //One pixel of a colour worked out from the theme and the day
            int colour = (theme + today).hashCode() & 0xffffff;
            BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, colour);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            body = png.toByteArray();
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.getResponseHeaders().set("Photo-Info", String.format("Plain #%06x backdrop for %s, %s", colour, theme, today));
        }
        else
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
