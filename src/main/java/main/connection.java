/*
 * Holds the database access and print settings shared with JavaPrinter. GetConnection opens a new
 * Firebird connection on each call, using the host, port and database values in ../.env.
 * TiposImpressao copies the print mode and the two printer names from config.ini into public
 * static fields.
 */
package main;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.swing.JOptionPane;

public class connection{
    private static final String user ="SYSDBA";
    private static final String password ="<DB_PASSWORD>";
    private static final String driverName = "org.firebirdsql.jdbc.FBDriver";
    /**
     * The default "N" keeps combined printing when config.ini lacks the key, and the printer names
     * default to empty strings.
     */
    public static String ImprimeSeparada = "N";
    public static String ImpressoraBebidas = "";
    public static String ImpressoraComidas = "";

    /**
     * Reads ../.env relative to the working directory on every call. With FIREBIRD_HOST=localhost,
     * FIREBIRD_PORT=3050 and FIREBIRD_BASE=/data/app.fdb, the URL becomes
     * jdbc:firebirdsql:localhost/3050:/data/app.fdb?lc_ctype=WIN1252. A missing key puts the text
     * "null" into the URL. On any failure, a message box shows the error and null is returned.
     */
    public static Connection GetConnection() {
        //Connection
        Connection conn = null;
        try {
            Properties properties = new Properties();
            try (FileInputStream fis = new FileInputStream("../.env")) {
                properties.load(fis);

                Class.forName(driverName);
                //host/porta:base
                conn = DriverManager.getConnection("jdbc:firebirdsql:" + properties.getProperty("FIREBIRD_HOST") + "/" + properties.getProperty("FIREBIRD_PORT") + ":" + properties.getProperty("FIREBIRD_BASE") + "?lc_ctype=WIN1252", user, password);
            }
        } catch (IOException | ClassNotFoundException | SQLException e){
            JOptionPane.showMessageDialog(null, e.toString());
        }
        return conn;
    }

    /**
     * config.ini is parsed as a Properties file, so the brackets are part of the key, as in
     * "[impressao_separada]=S". A missing key, or a file that can't be read, leaves the field's
     * default in place.
     */
    public static void TiposImpressao() {
        try {
            Properties properties = new Properties();
            try (FileInputStream fis = new FileInputStream("config.ini")) {
                properties.load(fis);

                connection.ImprimeSeparada = properties.getProperty("[impressao_separada]", connection.ImprimeSeparada);
                connection.ImpressoraBebidas = properties.getProperty("[impressora_bebidas]", connection.ImpressoraBebidas);
                connection.ImpressoraComidas = properties.getProperty("[impressora_comidas]", connection.ImpressoraComidas);

            }
        } catch (IOException e){
            JOptionPane.showMessageDialog(null, e.toString());
        }
    }
}
