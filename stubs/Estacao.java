// Stand-in for the station's servers, which are not here: serves the files of one folder over HTTP
// on 127.0.0.1:8090, the address that res/raw/configuracao.json names; /aovivo repeats tom.wav
// without end as the live stream. Run from the project's root: java stubs/Estacao.java
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Executors;

public class Estacao {

    public static HttpServer inicia(Path pasta) throws IOException {
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
        servidor.createContext("/", troca -> {
            Path arquivo = pasta.resolve(troca.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(arquivo)) {
                byte[] dados = Files.readAllBytes(arquivo);
                troca.sendResponseHeaders(200, dados.length);
                troca.getResponseBody().write(dados);
            } else {
                troca.sendResponseHeaders(404, -1);
            }
            troca.close();
        });
        servidor.createContext("/aovivo", troca -> {
            byte[] tom = Files.readAllBytes(pasta.resolve("tom.wav"));
            Arrays.fill(tom, 40, 44, (byte) 0xFF); // tamanho dos dados: sem fim
            troca.sendResponseHeaders(200, 0);
            try (OutputStream saida = troca.getResponseBody()) {
                saida.write(tom, 0, 44);
                while (true) {
                    saida.write(tom, 44, tom.length - 44);
                }
            }
        });
        // Cada ouvinte numa thread: um player que para de ler não prende os outros.
        servidor.setExecutor(Executors.newCachedThreadPool());
        servidor.start();
        return servidor;
    }

    public static void main(String[] args) throws IOException {
        inicia(Path.of("stubs/dados"));
        System.out.println("Servindo em http://127.0.0.1:8090/");
    }
}
