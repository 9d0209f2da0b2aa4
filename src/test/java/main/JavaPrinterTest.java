/*
 * End-to-end tests for main.JavaPrinter: each test may edit config.ini, runs JavaPrinter on an
 * order hash, and checks the tickets that appear as new print jobs, keyed by queue name. imprime
 * records lpstat job ids before and after the child JVM exits, waits for each new job to complete,
 * finds its PDF under ~/PDF and extracts the text with pdftotext. config.ini is shared state, so
 * every edit is undone after the run.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Runs main.JavaPrinter in a new JVM from target/, as the start does, on the sample orders of
 * schema.sql, and reads what reached the cups-pdf queues that setup.sh adds.
 */
public class JavaPrinterTest {
    /**
     * Order hashes passed to JavaPrinter; as the assertions show, MISTO's order holds drinks and
     * food, SO_COMIDA's only food.
     */
    private static final String MISTO = "a1b2c3";
    private static final String SO_COMIDA = "d4e5f6";
    /**
     * Exact config.ini text to replace; swapping JUNTO for SEPARADA turns separate printing on.
     */
    private static final String JUNTO = "[impressao_separada]=N";
    private static final String SEPARADA = "[impressao_separada]=S";

    @Test
    public void imprimeComandaUnicaNaImpressoraPadrao() throws Exception {
        Map<String, String> comandas = imprime(MISTO);
        assertEquals(comandas.keySet().toString(), 1, comandas.size());
        String comanda = comandas.get("padrao");
        assertTrue(comanda, comanda.contains("2xSucodelaranja") && comanda.contains("1xRefrigerante") && comanda.contains("1xMistoquente"));
        // Without the key, the default "N" stays.
        assertEquals(comandas, imprime(MISTO, JUNTO, ""));
    }

    @Test
    public void comandaUnicaDeHashDesconhecidoNaoImprime() throws Exception {
        // An unknown hash adds no jobs, so the map is empty rather than an error.
        assertEquals(Map.of(), imprime("nenhum"));
    }

    @Test
    public void separaBebidasEComidasNasSuasImpressoras() throws Exception {
        Map<String, String> comandas = imprime(MISTO, JUNTO, SEPARADA);
        assertEquals(comandas.keySet().toString(), 2, comandas.size());
        String bebidas = comandas.get("bebidas");
        assertTrue(bebidas, bebidas.contains("2xSucodelaranja") && bebidas.contains("1xRefrigerante") && !bebidas.contains("Misto"));
        String comidas = comandas.get("comidas");
        assertTrue(comidas, comidas.contains("1xMistoquente") && !comidas.contains("Suco") && !comidas.contains("Refrigerante"));
        // With no drinks printer named, the drinks ticket fails and the food ticket still prints.
        assertEquals(Map.of("comidas", comidas), imprime(MISTO, JUNTO, SEPARADA, "[impressora_bebidas]=bebidas", ""));
    }

    @Test
    public void pedidoSoDeComidaNaoImprimeBebidas() throws Exception {
        Map<String, String> comandas = imprime(SO_COMIDA, JUNTO, SEPARADA);
        assertEquals(comandas.keySet().toString(), 1, comandas.size());
        assertTrue(comandas.get("comidas"), comandas.get("comidas").contains("3xPaodequeijo"));
    }

    /**
     * Prints the order with each pair of trocas (text, replacement) replaced in config.ini, and
     * returns each new ticket's text by queue.
     */
    private static Map<String, String> imprime(String hash, String... trocas) throws Exception {
        Path config = Path.of("config.ini");
        String original = Files.readString(config);
        String alterado = original;
        // trocas is read in pairs, so an odd count throws on trocas[i + 1]; replacing JUNTO with
        // "" deletes the line.
        for (int i = 0; i < trocas.length; i += 2)
            alterado = alterado.replace(trocas[i], trocas[i + 1]);
        Files.writeString(config, alterado);
        // Snapshot taken before the run so jobs from earlier tests are not counted as new.
        List<String> antes = jobs("all");
        try {
            run(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), "main.JavaPrinter", hash);
        } finally {
            // Restored in finally so a failed launch cannot leave later tests with an edited
            // config.
            Files.writeString(config, original);
        }
        List<String> novos = jobs("all");
        // What remains are only the jobs this run queued.
        novos.removeAll(antes);
        Map<String, String> comandas = new HashMap<>();
        for (String job : novos) {
            // Polls every 200 ms and fails after 150 tries, about 30 seconds per job.
            for (int i = 0; !jobs("completed").contains(job); i++) {
                assertTrue("job nao terminou: " + job, i < 150);
                Thread.sleep(200);
            }
            // A job id such as comidas-42 splits at the last dash: comidas is the queue, 42 the
            // job number.
            int traco = job.lastIndexOf('-');
            String prefixo = "job_" + job.substring(traco + 1) + "-";
            // The PDF is found by its job_42- prefix; only the first match is read.
            File[] pdf = new File(System.getProperty("user.home"), "PDF").listFiles((pasta, nome) -> nome.startsWith(prefixo));
            // All whitespace is stripped, so checks such as "2xSucodelaranja" ignore ticket
            // layout.
            comandas.put(job.substring(0, traco), run("pdftotext", pdf[0].getPath(), "-").replaceAll("\\s", ""));
        }
        return comandas;
    }

    /** The queue-id of every job that lpstat lists as "all" or "completed". */
    private static List<String> jobs(String which) throws Exception {
        List<String> ids = new ArrayList<>();
        // Each line of lpstat -o starts with the queue-id, taken as the first space-separated
        // token.
        for (String line : run("lpstat", "-W", which, "-o").split("\n"))
            if (!line.isBlank())
                ids.add(line.split(" ")[0]);
        return ids;
    }

    private static String run(String... command) throws Exception {
        // Stderr goes to the test's console; stdout is read to the end before waitFor so the child
        // never blocks on a full pipe.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }
}
