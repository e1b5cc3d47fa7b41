// Stand-in for Google Cloud Vision's images:annotate (TEXT_DETECTION), the OCR address that
// ImageSearchActivity names: it reads the text a picture carries as QR codes, one line of text
// each, and answers with the full text and its words with their boxes, as Vision does.
package stubbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;

import javax.imageio.ImageIO;

/**
 * Decodes every QR code in each posted picture with ZXing, sorts them by their top edge and
 * answers one response per request. Unlike Cloud Vision, it ignores the features list and any API
 * key, so it always does text detection for every caller.
 */
class Vision {

    // POST /v1/images:annotate {"requests":[{"image":{"content":"<base64>"},"features":[…]}]}
    void serve(HttpExchange ex) throws IOException {
        int code = 200;
        JsonObject result = new JsonObject();
        try {
            JsonArray responses = new JsonArray();
            for (JsonElement request : new JsonParser().parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonArray("requests")) {
                String content = request.getAsJsonObject().getAsJsonObject("image").get("content").getAsString();
                responses.add(annotate(Base64.getMimeDecoder().decode(content)));
            }
            result.add("responses", responses);
        } catch (RuntimeException e) {
            code = 400;
            JsonObject error = new JsonObject();
            error.addProperty("code", 400);
            error.addProperty("message", "Invalid JSON payload received.");
            result.add("error", error);
        }
        StubBackend.send(ex, code, "application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
    }

    // One response: textAnnotations[0] is the whole text, line by line from the top, then every
    // word with its box; a picture without text gives an empty response
    private JsonObject annotate(byte[] picture) {
        JsonObject response = new JsonObject();
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(picture));
        } catch (IOException e) {
            image = null;
        }
        if (image == null) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 3);
            error.addProperty("message", "Bad image data.");
            response.add("error", error);
            return response;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        Result[] lines;
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(w, h, image.getRGB(0, 0, w, h, null, 0, w))));
            lines = new QRCodeMultiReader().decodeMultiple(bitmap,
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
        } catch (NotFoundException e) {
            return response;
        }
        Arrays.sort(lines, Comparator.comparingInt(line -> bounds(line)[1]));

        JsonArray annotations = new JsonArray();
        StringBuilder text = new StringBuilder();
        int[] all = {Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0};
        for (Result line : lines) {
            text.append(line.getText().trim()).append('\n');
            int[] b = bounds(line);
            all = new int[]{Math.min(all[0], b[0]), Math.min(all[1], b[1]), Math.max(all[2], b[2]), Math.max(all[3], b[3])};
        }
        JsonObject whole = annotation(text.toString(), all);
        // The locale is always "ru", whereas Vision reports the language it detected.
        whole.addProperty("locale", "ru");
        annotations.add(whole);
        // Words share their line's box by their place in it
        for (Result line : lines) {
            String s = line.getText();
            int[] b = bounds(line);
            int start = 0;
            for (String word : s.trim().split("\\s+")) {
                start = s.indexOf(word, start);
                int end = start + word.length();
                // Each word's box is the slice of its line's box proportional to the word's
                // character offsets, not a box measured on the picture as Vision gives.
                annotations.add(annotation(word, new int[]{b[0] + (b[2] - b[0]) * start / s.length(), b[1],
                        b[0] + (b[2] - b[0]) * end / s.length(), b[3]}));
                start = end;
            }
        }
        response.add("textAnnotations", annotations);
        return response;
    }

    // left, top, right, bottom of the points the reader found the code by
    private static int[] bounds(Result line) {
        int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0};
        for (ResultPoint p : line.getResultPoints()) {
            b[0] = Math.min(b[0], (int) p.getX());
            b[1] = Math.min(b[1], (int) p.getY());
            b[2] = Math.max(b[2], (int) p.getX());
            b[3] = Math.max(b[3], (int) p.getY());
        }
        return b;
    }

    private static JsonObject annotation(String description, int[] box) {
        JsonArray vertices = new JsonArray();
        int[][] corners = {{box[0], box[1]}, {box[2], box[1]}, {box[2], box[3]}, {box[0], box[3]}};
        for (int[] c : corners) {
            JsonObject vertex = new JsonObject();
            vertex.addProperty("x", c[0]);
            vertex.addProperty("y", c[1]);
            vertices.add(vertex);
        }
        JsonObject poly = new JsonObject();
        poly.add("vertices", vertices);
        JsonObject o = new JsonObject();
        o.addProperty("description", description);
        o.add("boundingPoly", poly);
        return o;
    }
}
