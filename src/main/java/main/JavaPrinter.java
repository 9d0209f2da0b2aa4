/*
 * Prints the kitchen order whose hash is the first command-line argument, using compiled
 * JasperReports templates filled from a Firebird database. main first loads the print settings
 * into the static fields of connection. It then either prints one combined report on the default
 * printer, or prints a drinks report and a food report, each on its own named printer. Every
 * report fill opens two connections through connection.GetConnection: one runs the template's own
 * query, and the other is passed in as the CON_ITENS parameter. Errors are written to the console
 * and not rethrown.
 */
package main;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PrinterName;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;

public class JavaPrinter {

    /**
     * TiposImpressao must run first, because the branch below and the printer names used later
     * read the fields it sets. Any value other than exactly "N", such as "S" or "n", selects
     * separate printing.
     */
    public static void main(String[] args) {
        connection.TiposImpressao();
        if (connection.ImprimeSeparada.equals("N"))
            ImprimeJunto(args[0]);
        else
            ImprimeSeparado(args[0]);
    }

    /**
     * Fills jasper/printer.jasper with HASH and CON_ITENS and prints every page without a print
     * dialog. Both connections are closed only when the try block ends, after printing is done.
     */
    private static void ImprimeJunto(String hash){
        try (Connection conn1 = connection.GetConnection();
             Connection conn2 = connection.GetConnection()) {
            System.out.println("Imprimindo Comanda Unica...");
            Map map = new HashMap();
            map.put("HASH",hash);
            map.put("CON_ITENS", conn1);
            JasperPrint rel = JasperFillManager.fillReport("jasper/printer.jasper", map, conn2);
            // Page indexes start at zero, so a three-page report prints pages 0 through 2.
            int finalPag = rel.getPages().size() - 1;
            JasperPrintManager.printPages(rel, 0, finalPag, false);
            System.out.println("Pronto!");
        } catch (SQLException | JRException e) {
            System.out.println("Erro: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * ImprimeBebidas and ImprimeComidas each catch their own SQL and report errors, so a failed
     * drinks print still lets the food print run. Only other exceptions reach the catch here, and
     * those skip the food print.
     */
    private static void ImprimeSeparado(String hash){
        try {
            System.out.println("Imprimindo comanda bebidas...");
            ImprimeBebidas(hash);
            System.out.println("Pronto!");

            System.out.println("Imprimindo comanda comidas...");
            ImprimeComidas(hash);
            System.out.println("Pronto!");

        } catch (Exception e) {
            System.out.println("Erro: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Prints only when the order has at least one product flagged PRODUTO_BEBIDA='S'. The query
     * result serves only as that existence check, so an order with no drinks prints nothing.
     */
    private static void ImprimeBebidas(String hash) {
        try (Connection conn = connection.GetConnection();
            PreparedStatement Pstmt = conn.prepareStatement("select PRODUTO_ID from PRODUTOS inner join PEDIDOS_BISTRO on PRODUTOS.PRODUTO_ID = PEDIDOS_BISTRO.PED_BIST_PRODUTO_ID where PED_BIST_HASH=? and PRODUTO_BEBIDA='S'")) {
            Pstmt.setString(1, hash);
            try (ResultSet rs = Pstmt.executeQuery()) {
                if (rs.next()) {
                    try (Connection conn1 = connection.GetConnection();
                         Connection conn2 = connection.GetConnection()) {
                        Map map = new HashMap();
                        map.put("HASH",hash);
                        map.put("CON_ITENS", conn1);
                        // conn2 feeds the template's main query, while conn1 reaches the report
                        // only through the CON_ITENS parameter.
                        JasperPrint jp = JasperFillManager.fillReport("jasper/bebidas/printer.jasper", map, conn2);
                        PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();
                        // Paper is fixed to A4, and the target printer is chosen by the name read
                        // from config.ini. Both dialogs are turned off so the export goes straight
                        // to that printer.
                        printRequestAttributeSet.add(MediaSizeName.ISO_A4);

                        PrintServiceAttributeSet printServiceAttributeSet = new HashPrintServiceAttributeSet();
                        printServiceAttributeSet.add(new PrinterName(connection.ImpressoraBebidas, null));

                        JRPrintServiceExporter exporter = new JRPrintServiceExporter();
                        exporter.setParameter(JRExporterParameter.JASPER_PRINT, jp);
                        exporter.setParameter(JRPrintServiceExporterParameter.PRINT_REQUEST_ATTRIBUTE_SET, printRequestAttributeSet);
                        exporter.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE_ATTRIBUTE_SET, printServiceAttributeSet);
                        exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PAGE_DIALOG, Boolean.FALSE);
                        exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PRINT_DIALOG, Boolean.FALSE);
                        exporter.exportReport();
                    }
                }
            }
        } catch (SQLException | JRException e) {
            System.out.println("Erro: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Works like ImprimeBebidas but uses PRODUTO_BEBIDA='N', the comidas template and the food
     * printer name. Items flagged 'S' therefore print on the drinks printer and items flagged 'N'
     * on the food printer.
     */
    private static void ImprimeComidas(String hash) {
        try (Connection conn = connection.GetConnection();
        PreparedStatement Pstmt = conn.prepareStatement("select PRODUTO_ID from PRODUTOS inner join PEDIDOS_BISTRO on PRODUTOS.PRODUTO_ID = PEDIDOS_BISTRO.PED_BIST_PRODUTO_ID where PED_BIST_HASH=? and PRODUTO_BEBIDA='N'")) {
            Pstmt.setString(1, hash);
            try (ResultSet rs = Pstmt.executeQuery()) {
                if (rs.next()) {
                    try (Connection conn1 = connection.GetConnection();
                         Connection conn2 = connection.GetConnection()) {
                        Map map = new HashMap();
                        map.put("HASH",hash);
                        map.put("CON_ITENS", conn1);
                        JasperPrint jp = JasperFillManager.fillReport("jasper/comidas/printer.jasper", map, conn2);
                        PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();
                        printRequestAttributeSet.add(MediaSizeName.ISO_A4);

                        PrintServiceAttributeSet printServiceAttributeSet = new HashPrintServiceAttributeSet();
                        printServiceAttributeSet.add(new PrinterName(connection.ImpressoraComidas, null));

                        JRPrintServiceExporter exporter = new JRPrintServiceExporter();
                        exporter.setParameter(JRExporterParameter.JASPER_PRINT, jp);
                        exporter.setParameter(JRPrintServiceExporterParameter.PRINT_REQUEST_ATTRIBUTE_SET, printRequestAttributeSet);
                        exporter.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE_ATTRIBUTE_SET, printServiceAttributeSet);
                        exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PAGE_DIALOG, Boolean.FALSE);
                        exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PRINT_DIALOG, Boolean.FALSE);
                        exporter.exportReport();
                    }
                }
            }
        } catch (SQLException | JRException e) {
            System.out.println("Erro: " + e.toString());
            e.printStackTrace();
        }
    }
}
