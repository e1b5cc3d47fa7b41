// Stand-in for the pharmacy backend's pages (plain HTML for WebViewActivity) and pictures
// (solid placeholder PNGs, coloured by the product's category or the banner).
package stubbackend;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import stubbackend.StubBackend.ApiError;
import stubbackend.StubBackend.Raw;
import stubbackend.StubBackend.Req;

class Media {

    private static final int SIZE = 96;

    private final StubBackend backend;
    private final Store store;
    // Placeholder PNGs by colour, built on first use
    private final Map<Integer, byte[]> pictures = new HashMap<>();

    Media(StubBackend backend) {
        this.backend = backend;
        this.store = backend.store;
    }

    void routes() {
        backend.openRoute("GET", "/page/([a-z_]+)", this::page);
        backend.openRoute("GET", "/images/(offer|banner)-(\\d+)\\.png", this::image);
    }

    private Object page(Req req, Matcher m) {
        Store.Page page = store.pages.get(m.group(1));
        if (page == null) throw new ApiError(404, "Страница не найдена");
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(page.title)).append("</title></head><body><h1>").append(escape(page.title)).append("</h1>");
        for (String p : page.text) html.append("<p>").append(escape(p)).append("</p>");
        if (m.group(1).equals("delivery")) {
            // The region's courier terms; "suburb=1" gives the price outside the city
            Store.City city = store.cities.get(req.region());
            if (city != null && city.delivery != null) {
                Store.CourierTerms t = city.delivery;
                boolean suburb = "1".equals(req.param("suburb"));
                html.append("<h2>").append(escape(city.name)).append(suburb ? ", за городом" : "").append("</h2>")
                        .append("<p>Стоимость доставки ").append((int) (suburb ? t.suburb_price : t.price))
                        .append(" ₽, бесплатно от ").append((int) t.free_from).append(" ₽.</p><ul>");
                for (int[] i : t.intervals) html.append("<li>").append(i[0]).append(":00–").append(i[1]).append(":00</li>");
                html.append("</ul>");
            } else if (city != null) {
                html.append("<h2>").append(escape(city.name)).append("</h2><p>Курьерской доставки нет, заказ можно забрать в аптеке.</p>");
            }
        }
        html.append("</body></html>");
        return new Raw("text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private Object image(Req req, Matcher m) {
        int id = Integer.parseInt(m.group(2));
        String color = null;
        if (m.group(1).equals("offer")) {
            Store.Product p = store.products.get(id);
            if (p != null) color = store.categories.get(p.categories[0]).color;
        } else {
            for (Store.Banner b : store.banners) {
                if (b.id == id) color = b.color;
            }
        }
        if (color == null) throw new ApiError(404, "Изображение не найдено");
        // Each picture is a one-colour square, so every product whose first category has the same
        // colour gets the very same bytes, unlike real product photos.
        return new Raw("image/png", pictures.computeIfAbsent(Integer.parseInt(color.substring(1), 16), Media::solidPng));
    }

    static byte[] solidPng(int rgb) {
        byte[] raw = new byte[SIZE * (SIZE * 3 + 1)];
        for (int y = 0; y < SIZE; y++) {
            int row = y * (SIZE * 3 + 1);
            for (int x = 0; x < SIZE; x++) {
                raw[row + 1 + x * 3] = (byte) (rgb >> 16);
                raw[row + 2 + x * 3] = (byte) (rgb >> 8);
                raw[row + 3 + x * 3] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) data.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        ByteBuffer header = ByteBuffer.allocate(13).putInt(SIZE).putInt(SIZE);
        header.put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(png, "IHDR", header.array());
        chunk(png, "IDAT", data.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }
}
