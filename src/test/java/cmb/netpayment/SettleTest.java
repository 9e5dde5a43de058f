/*
 * Runs the stub as a child JVM for the whole class. startServer writes merchants and orders to a
 * temporary file, picks a free port and launches the stub, and stopServer kills it and deletes the
 * file. Each test makes its own Settle, so sessions aren't shared. The server's in-memory orders
 * are shared, and each restart reloads them from the file.
 */
package cmb.netpayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// 通过 stubs/ 中的替身服务器测试 Settle 的每项功能。商户 000001 供改动订单的测试用，商户 000002 只被查询。
public class SettleTest {
    /**
     * The stub stamps settlements and refunds with its own current date as yyyyMMdd, so expected
     * records use this value.
     */
    private static final String TODAY = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
    /**
     * Records in the stub's CSV form: order date, bill, reference, amount, status, settle date,
     * settled amount, with the last two empty while unsettled.
     */
    private static final String UNSETTLED_B = "20261104,000205,R205,50.00,unsettled,,\n20261107,000206,R206,60.00,unsettled,,\n";
    private static final String SETTLED_B_1101 = "20261101,000201,R201,10.00,settled,20261102,10.00\n";
    private static final String SETTLED_B_1103 = "20261103,000202,R202,20.00,settled,20261105,20.00\n";
    private static final String SETTLED_B_1104 = "20261104,000203,R203,30.00,settled,20261104,15.00\n";
    private static final String SETTLED_B_1106 = "20261106,000204,R204,40.00,settled,20261106,40.00\n";
    private static Path data;
    private static int port;
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        data = Files.createTempFile("netpay", ".txt");
        // Stub line format: merchant BranchID CoNo Pwd RefundKey; order CoNo Date BillNo RefNo
        // Amount, plus settle date and settled amount for settled orders only.
        Files.write(data, Arrays.asList(
                "merchant 0755 000001 888888 KEYA",
                "merchant 0755 000002 666666 KEYB",
                "order 000001 20261201 000101 R101 100.00",
                "order 000001 20261201 000102 R102 200.00",
                "order 000001 20261201 000103 R103 300.00",
                "order 000001 20261202 000104 R104 400.00 20261203 400.00",
                "order 000002 20261101 000201 R201 10.00 20261102 10.00",
                "order 000002 20261103 000202 R202 20.00 20261105 20.00",
                "order 000002 20261104 000203 R203 30.00 20261104 15.00",
                "order 000002 20261106 000204 R204 40.00 20261106 40.00",
                "order 000002 20261104 000205 R205 50.00",
                "order 000002 20261107 000206 R206 60.00"));
        // Every restart in start binds this same port, so a client set up earlier still reaches
        // the new process.
        port = freePort();
        start();
    }

    // 按 README 的方式启动替身服务器，等它打印就绪行
    private static void start() throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Launched by a path relative to the working directory, so tests run from the project
        // root; stderr is merged so the readLine wait for the ready line also ends on a startup
        // error.
        server = new ProcessBuilder(java, "stubs/NetPayServer.java", "" + port, data.toString()).redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        Files.delete(data);
    }

    private static int freePort() throws Exception {
        // Port 0 gets an OS-chosen free port, released on return so the stub can bind it;
        // loginAndLogout also uses a fresh one as a port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static Settle settle(String server) {
        Settle s = new Settle();
        s.testit();
        s.SetOptions(server);
        return s;
    }

    private static Settle login(String coNo, String pwd) {
        Settle s = settle("localhost:" + port);
        assertEquals(0, s.LoginC("0755", coNo, pwd));
        return s;
    }

    @Test
    public void loginAndLogout() throws Exception {
        Settle s = new Settle();
        s.testit();
        // With no server, or with the unused port at the end, LoginC is expected to give 1; an
        // empty CoNo gives 6, a wrong password 4, a repeated login 2 and a repeated Logout 3.
        assertEquals(6, s.SetOptions(""));
        assertEquals(1, s.LoginC("0755", "000002", "666666"));
        s.SetOptions("localhost:" + port);
        assertEquals(6, s.LoginC("0755", "", "666666"));
        assertEquals(4, s.LoginC("0755", "000002", "wrong"));
        assertEquals("Login failed: Wrong password", s.GetLastErr(4));
        assertEquals(0, s.LoginC("0755", "000002", "666666"));
        assertEquals(2, s.LoginC("0755", "000002", "666666"));
        assertEquals(0, s.Logout());
        assertEquals(3, s.Logout());
        assertEquals(1, settle("localhost:" + freePort()).LoginC("0755", "000002", "666666"));
    }

    @Test
    public void loginThroughTestServerName() {
        // The proxy properties send requests for the made-up host to the stub, which answers any
        // path ending in ServerName.txt with its own address; finally clears them for later tests.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + port);
        try {
            assertEquals(0, settle("www.netpay.example").LoginC("0755", "000002", "666666"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void settlePartSettleAndCancel() {
        Settle s = settle("localhost:" + port);
        // Expected: 3 before login, then 11 for a reference (R102) that doesn't belong to bill
        // 000101.
        assertEquals(3, s.SettleOrder("000101", "R101"));
        assertEquals(0, s.LoginC("0755", "000001", "888888"));
        assertEquals(11, s.SettleOrder("000101", "R102"));
        assertEquals(0, s.SettleOrder("000101", "R101"));
        // A part amount of 0 is expected to give 6; the stub records the 50.00 as 000102's settled
        // amount.
        assertEquals(6, s.SettlePartOrder("000102", "R102", "0"));
        assertEquals(0, s.SettlePartOrder("000102", "R102", "50.00"));
        assertEquals(0, s.CancelOrder("000103", "R103"));
        StringBuffer vct = new StringBuffer();
        // Each query appends one record, so vct holds the three in call order.
        for (String bill : new String[] {"000101", "000102", "000103"}) assertEquals(0, s.QuerySingleOrder("20261201", bill, vct));
        assertEquals("20261201,000101,R101,100.00,settled," + TODAY + ",100.00\n"
                + "20261201,000102,R102,200.00,settled," + TODAY + ",50.00\n"
                + "20261201,000103,R103,300.00,cancelled,,\n", vct.toString());
    }

    @Test
    public void refund() {
        Settle s = login("000001", "888888");
        // The stub checks the code against merchant 000001's key KEYA, so KEYB is expected to give
        // 13; 150.00 fits within 000104's settled 400.00.
        assertEquals(13, s.RefundOrder("20261202", "000104", "150.00", "退货", "KEYB"));
        assertEquals(0, s.RefundOrder("20261202", "000104", "150.00", "退货", "KEYA"));
        StringBuffer vct = new StringBuffer();
        // Refunds are dated the day they are made, so today's range finds this one: refund date,
        // order date, bill, amount, description.
        assertEquals(0, s.QueryRefundByDate(TODAY, TODAY, vct));
        assertEquals(TODAY + ",20261202,000104,150.00,退货\n", vct.toString());
    }

    @Test
    public void querySingleOrder() {
        Settle s = login("000002", "666666");
        StringBuffer vct = new StringBuffer();
        assertEquals(0, s.QuerySingleOrder("20261101", "000201", vct));
        assertEquals(0, s.QuerySingleOrderSpecial("20261101", "000201", vct));
        assertEquals(SETTLED_B_1101 + SETTLED_B_1101, vct.toString());
    }

    @Test
    public void querySettledOrders() {
        Settle s = login("000002", "666666");
        StringBuffer vct = new StringBuffer();
        // By order date, 1102 to 1104 selects 000202 and 000203.
        assertEquals(0, s.QuerySettledOrder("20261102", "20261104", vct));
        assertEquals(SETTLED_B_1103 + SETTLED_B_1104, vct.toString());
        vct.setLength(0);
        assertEquals(0, s.QuerySettledOrder0("20261102", "20261104", vct));
        assertEquals(SETTLED_B_1103 + SETTLED_B_1104, vct.toString());
        vct.setLength(0);
        // By settle date the same range selects 000201 (settled 1102) and 000203 (1104), but not
        // 000202 (1105).
        assertEquals(0, s.QuerySettledOrderBySettleDate("20261102", "20261104", vct));
        assertEquals(SETTLED_B_1101 + SETTLED_B_1104, vct.toString());
        vct.setLength(0);
        assertEquals(0, s.QueryTransact("20261106", vct));
        assertEquals(SETTLED_B_1106, vct.toString());

        // Paging by 3 over four settled orders: the first call appends 000201 to 000203 and the
        // stub reports more to come. The second call appends only 000204 and sets the last-page
        // flag.
        s.PageReset();
        vct.setLength(0);
        assertEquals(0, s.QuerySettledOrderByPage("20261101", "20261106", 3, vct));
        assertFalse(s.m_bIsLastPage);
        assertEquals(SETTLED_B_1101 + SETTLED_B_1103 + SETTLED_B_1104, vct.toString());
        assertEquals(0, s.QuerySettledOrderByPage("20261101", "20261106", 3, vct));
        assertTrue(s.m_bIsLastPage);
        assertEquals(SETTLED_B_1101 + SETTLED_B_1103 + SETTLED_B_1104 + SETTLED_B_1106, vct.toString());
    }

    @Test
    public void queryUnsettledOrders() {
        Settle s = login("000002", "666666");
        StringBuffer vct = new StringBuffer();
        assertEquals(0, s.QueryUnsettledOrder(vct));
        assertEquals(0, s.QueryUnsettledOrder0(vct));
        assertEquals(UNSETTLED_B + UNSETTLED_B, vct.toString());
        s.PageReset();
        vct.setLength(0);
        // A one-record page gives 000205; 000206 remains, so this isn't the last page.
        assertEquals(0, s.QueryUnsettledOrderByPage(1, vct));
        assertFalse(s.m_bIsLastPage);
        assertEquals(UNSETTLED_B.substring(0, UNSETTLED_B.indexOf('\n') + 1), vct.toString());
    }

    @Test
    public void queryRefundByDatePageChecksDateFormat() {
        Settle s = login("000002", "666666");
        assertEquals(16, s.QueryRefundByDatePage("2026111", TODAY, 10, new StringBuffer()));
    }

    @Test
    public void queryLogsInAgainWhenSessionExpires() throws Exception {
        Settle s = login("000002", "666666");
        // Restarting on the same port drops the stub's in-memory sessions; the query is still
        // expected to return 0 with the full records.
        server.destroy();
        server.waitFor();
        start();
        StringBuffer vct = new StringBuffer();
        assertEquals(0, s.QueryUnsettledOrder(vct));
        assertEquals(UNSETTLED_B, vct.toString());
        server.destroy();
        server.waitFor();
        start();
        vct.setLength(0);
        // The special query, run by the stub across all merchants, finds merchant 000001's order
        // 000104 from 000002's session, with its settlement as reloaded from the file.
        assertEquals(0, s.QuerySingleOrderSpecial("20261202", "000104", vct));
        assertEquals("20261202,000104,R104,400.00,settled,20261203,400.00\n", vct.toString());
    }
}
