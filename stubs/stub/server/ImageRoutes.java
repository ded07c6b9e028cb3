/*
 * Stand-in for the image CDN (not the real service): GET https://image.example/<path> serves the
 * file <path> of the data folder's image/ directory, typed from its first bytes; a request for
 * the server's GIF variant (<name>~tplv-<template>.gif) serves <name>.gif when it exists; a
 * missing file is a 404. Layout: stubs/data/image/README.md.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class ImageRoutes {

    public static final String HOST = "image.example";

    private ImageRoutes() {
    }

    public static void install() {
        StubServer.route(HOST, "/", ImageRoutes::image);
    }

    private static void image(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int variant = path.indexOf("~tplv-");
        if (variant > 0 && path.endsWith(".gif")) {
            path = path.substring(0, variant);
            int dot = path.lastIndexOf('.');
            if (dot > path.lastIndexOf('/')) {
                path = path.substring(0, dot);
            }
            path = path + ".gif";
        }
        File root = StubServer.data("image");
        File file = new File(root, path);
        if (path.contains("..") || !file.isFile()) {
            StubServer.send(ex, 404, "text/plain", ("no image " + path).getBytes());
            return;
        }
        StubServer.send(ex, 200, contentType(file), Files.readAllBytes(file.toPath()));
    }

    static String contentType(File file) throws IOException {
        byte[] head = new byte[12];
        int n;
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            n = in.read(head);
        }
        if (n >= 8 && (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
            return "image/png";
        }
        if (n >= 3 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (n >= 6 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F') {
            return "image/gif";
        }
        if (n >= 12 && head[0] == 'R' && head[1] == 'I' && head[8] == 'W' && head[9] == 'E') {
            return "image/webp";
        }
        return "application/octet-stream";
    }
}
