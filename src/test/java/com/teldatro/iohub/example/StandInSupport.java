package com.teldatro.iohub.example;

import com.teldatro.iohub.standin.StandInServer;
import com.teldatro.iohub.standin.StandInTasks;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Test support: starts the stand-in server once per JVM on a free port with its own data folder, and runs the
 * example host (on a random port) against it. Tests of the host extend this class and so share one host context;
 * the static accessors give the stand-in's port, data folder and tasks.
 */
@SpringBootTest(classes = ExampleHostApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class StandInSupport {

    private static ConfigurableApplicationContext standIn;
    private static Path dataDir;

    public static synchronized ConfigurableApplicationContext standIn() {
        if (standIn == null) {
            try {
                dataDir = Files.createTempDirectory("standin-data");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            standIn = StandInServer.start("--standin.port=0", "--standin.data-dir=" + dataDir);
        }
        return standIn;
    }

    public static int port() {
        return ((WebServerApplicationContext) standIn()).getWebServer().getPort();
    }

    public static Path dataDir() {
        standIn();
        return dataDir;
    }

    public static StandInTasks tasks() {
        return standIn().getBean(StandInTasks.class);
    }

    /**
     * The first sheet of an .xlsx, as text.
     */
    public static List<List<String>> xlsxRows(Path xlsx) throws IOException {
        final List<List<String>> rows = new ArrayList<>();
        try (Workbook workbook = WorkbookFactory.create(xlsx.toFile())) {
            for (Row row : workbook.getSheetAt(0)) {
                final List<String> values = new ArrayList<>();
                row.forEach(cell -> values.add(new DataFormatter().formatCellValue(cell)));
                rows.add(values);
            }
        }
        return rows;
    }

    /**
     * Points the host at the stand-in: discovery of iohub-control, the worker, the instant factories' control,
     * and the client's file folders beside the stand-in's data folder.
     */
    @DynamicPropertySource
    static void standInProperties(DynamicPropertyRegistry registry) {
        registry.add("spring.cloud.discovery.client.simple.instances.iohub-control[0].uri",
                () -> "http://127.0.0.1:" + port());
        registry.add("iohub.client.io.work.ip", () -> "127.0.0.1");
        registry.add("iohub.client.io.work.port", StandInSupport::port);
        registry.add("iohub.client.instant.control.ip", () -> "127.0.0.1");
        registry.add("iohub.client.instant.control.port", StandInSupport::port);
        registry.add("iohub.client.io.nfsPath", () -> dataDir() + "-client-nfs");
        registry.add("IOHUB_TEST_DATA_PATH", () -> dataDir() + "-client");
    }
}
