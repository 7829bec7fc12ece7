// Stand-in for the app's API server: draws the user's QR code and the plain event images as PNG.
package com.kb.tikkio.server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;

import javax.imageio.ImageIO;

final class Png {

    /** A QR code of the text, as base64 PNG. */
    static String qr(String text) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
            return Base64.getEncoder().encodeToString(encode(img));
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 640x360 image shading from a colour chosen by the name to a darker one. */
    static byte[] placeholder(String name) {
        BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        float hue = (name.hashCode() & 0xFFFF) / 65536f;
        for (int y = 0; y < 360; y++) {
            int rgb = Color.HSBtoRGB(hue, 0.5f, 0.9f - 0.5f * y / 360);
            for (int x = 0; x < 640; x++) img.setRGB(x, y, rgb);
        }
        return encode(img);
    }

    private static byte[] encode(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
