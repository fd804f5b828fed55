package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the document conversion service (an engine, not rebuilt): the page count is read
 * from the file itself (a PDF's pages, a presentation's slides, a Word file's stated pages, a
 * workbook's sheets, else one page); the converted PDF is the PDF itself, or blank A4 pages for
 * other documents; each page image is a blank white A4 PNG.
 */
class Documents {

    static boolean isPdf(byte[] data) {
        return data.length > 4 && new String(data, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-");
    }

    static int pages(byte[] data) {
        if (isPdf(data)) {
            return count(Pattern.compile("/Type\\s*/Page(?![s\\w])"), new String(data, StandardCharsets.ISO_8859_1));
        }
        int slides = 0;
        int sheets = 0;
        int stated = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                if (e.getName().matches("ppt/slides/slide\\d+\\.xml")) {
                    slides++;
                } else if (e.getName().matches("xl/worksheets/sheet\\d+\\.xml")) {
                    sheets++;
                } else if (e.getName().equals("docProps/app.xml")) {
                    Matcher m = Pattern.compile("<Pages>(\\d+)</Pages>").matcher(new String(Api.readAll(zip), StandardCharsets.UTF_8));
                    stated = m.find() ? Integer.parseInt(m.group(1)) : 0;
                }
            }
        } catch (IOException ignored) {
            // not an Office Open XML file
        }
        int n = slides > 0 ? slides : sheets > 0 ? sheets : stated;
        return n > 0 ? n : data.length > 0 ? 1 : 0;
    }

    private static int count(Pattern p, String text) {
        Matcher m = p.matcher(text);
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    /** The whole document as one PDF. */
    static byte[] pdf(byte[] data) {
        if (isPdf(data)) {
            return data;
        }
        int pages = pages(data);
        StringBuilder kids = new StringBuilder();
        StringBuilder objects = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(3 + i).append(" 0 R ");
            objects.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >> endobj\n");
        }
        return ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Kids [" + kids
                + "] /Count " + pages + " >> endobj\n" + objects + "trailer << /Root 1 0 R >>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    static byte[] pageImage() {
        BufferedImage page = new BufferedImage(595, 842, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < page.getHeight(); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                page.setRGB(x, y, 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(page, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
