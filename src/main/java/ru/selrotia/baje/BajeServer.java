/*
 * Boots the Spring application with this class as its configuration source, passing the
 * command-line arguments through.
 */
package ru.selrotia.baje;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;

@SpringBootApplication
public class BajeServer {

    public static void main(String[] args) {
        new SpringApplicationBuilder().sources(BajeServer.class).run(args);
    }
}
