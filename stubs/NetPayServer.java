// Stand-in for the bank's merchant net-payment server, for running and testing the library here.
// It is not the bank's server: it serves only the commands that cmb.netpayment.Settle sends, over plain
// HTTP on localhost, keeps its state in memory and loads merchants and orders from a data file at start.
// Start: java stubs/NetPayServer.java PORT DATAFILE
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

public class NetPayServer {
    static final Charset GB2312 = Charset.forName("GB2312");
    static final Map<String, String[]> merchants = new HashMap<>(); // CoNo -> {BranchID, CoNo, Pwd, refund key}
    static final List<Order> orders = new ArrayList<>();
    static final List<String[]> refunds = new ArrayList<>();         // {CoNo, record}, in refund date order
    static final Map<String, String> sessions = new HashMap<>();     // ClientNo/SerialNo -> CoNo, "" before logon
    static final Random random = new Random();
    static String serverName;

    static class Order {
        String coNo, date, bill, ref, status = "unsettled", settleDate = "";
        BigDecimal amount, settled, refunded = BigDecimal.ZERO;

        Order(String[] f) {
            coNo = f[1]; date = f[2]; bill = f[3]; ref = f[4]; amount = money(f[5]);
            if (f.length > 7) settle(f[6], money(f[7]));
        }

        void settle(String day, BigDecimal sum) {
            status = "settled"; settleDate = day; settled = sum;
        }

        public String toString() {
            return String.join(",", date, bill, ref, amount.toString(), status, settleDate,
                    settled == null ? "" : settled.toString()) + "\n";
        }
    }

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Paths.get(args[1]), GB2312)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("merchant")) merchants.put(f[2], new String[] {f[1], f[2], f[3], f[4]});
            if (f[0].equals("order")) orders.add(new Order(f));
        }
        orders.sort(Comparator.comparing((Order o) -> o.date).thenComparing(o -> o.bill));
        serverName = "localhost:" + args[0];
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/NetPayment/", NetPayServer::handle);
        server.start();
        System.out.println("NetPayServer ready on " + serverName);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String answer = serverName;
        if (!exchange.getRequestURI().getPath().endsWith("/ServerName.txt")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), GB2312).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            try {
                answer = command(exchange.getRequestURI().getQuery(), form);
            } catch (Exception e) {
                answer = "N" + e.getMessage() + "\n";
            }
        }
        byte[] bytes = answer.getBytes(GB2312);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static String command(String cmd, Map<String, String> f) throws Exception {
        String session = f.get("ClientNo") + "/" + f.get("SerialNo");
        if (cmd.equals("DirectEnter")) {
            String clientNo = "" + (100000 + random.nextInt(900000)), serialNo = "" + (10000000 + random.nextInt(90000000));
            sessions.put(clientNo + "/" + serialNo, "");
            return "Y\n" + clientNo + "\n" + serialNo + "\n";
        }
        if (cmd.equals("DirectLogonC")) {
            String[] m = merchants.get(f.get("CoNo"));
            if (m == null || !m[0].equals(f.get("BranchID"))) return "NUnknown merchant\n";
            if (!m[2].equals(f.get("Pwd"))) return "NWrong password\n";
            if (!sessions.containsKey(session)) return "NUnknown session\n";
            sessions.put(session, m[1]);
            return "Y\n";
        }
        if (cmd.equals("DirectExit")) {
            sessions.remove(session);
            return "Y\n";
        }
        String coNo = sessions.get(session);
        if (coNo == null || coNo.isEmpty()) return "R\n";
        String begin = f.get("BeginDate"), end = f.get("EndDate");
        switch (cmd) {
            case "DirectSettleOrder":
            case "DirectSettlePartOrder": {
                Order o = find(coNo, null, f.get("BillNo"));
                if (!o.ref.equals(f.get("RefNo"))) return "NWrong reference number\n";
                if (!o.status.equals("unsettled")) return "NOrder is " + o.status + "\n";
                BigDecimal sum = cmd.equals("DirectSettleOrder") ? o.amount : money(f.get("PartAmount"));
                if (sum.signum() <= 0 || sum.compareTo(o.amount) > 0) return "NPart amount out of range\n";
                if ("N".equals(f.get("Validate"))) o.status = "cancelled";
                else o.settle(today(), sum);
                return "Y\n";
            }
            case "DirectRefund": {
                Order o = find(coNo, f.get("Date"), f.get("BillNo"));
                String[] m = merchants.get(coNo);
                String src = f.get("SerialNo") + m[3] + f.get("ClientNo") + m[0] + coNo
                        + f.get("Date") + f.get("BillNo") + f.get("Amount") + f.get("Desc");
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(src.getBytes(GB2312));
                if (!String.format("%040x", new BigInteger(1, digest)).equals(f.get("Vcode"))) return "NWrong check code\n";
                if (!o.status.equals("settled")) return "NOrder is " + o.status + "\n";
                BigDecimal sum = money(f.get("Amount"));
                if (sum.signum() <= 0 || o.refunded.add(sum).compareTo(o.settled) > 0) return "NRefund amount out of range\n";
                o.refunded = o.refunded.add(sum);
                refunds.add(new String[] {coNo, String.join(",", today(), o.date, o.bill, sum.toString(), f.get("Desc")) + "\n"});
                return "Y\n";
            }
            case "DirectQuerySingleOrder":
                if (!f.get("CoNo").equals(coNo) && !f.get("CoNo").equals("Full")) return "NUnknown merchant\n";
                // CoNo "Full": the special query, which looks the order up among all merchants
                return "Y\n" + find(f.get("CoNo").equals("Full") ? null : coNo, f.get("Date"), f.get("BillNo"));
            case "DirectQuerySettledOrderByPage": {
                boolean bySettleDate = "1".equals(f.get("Type"));
                return page(records(coNo, o -> o.status.equals("settled")
                        && between(bySettleDate ? o.settleDate : o.date, begin, end)), f);
            }
            case "DirectQueryUnsettledOrderByPage":
                return page(records(coNo, o -> o.status.equals("unsettled")), f);
            case "DirectQueryRefundByDate": {
                List<String> list = new ArrayList<>();
                for (String[] r : refunds) if (r[0].equals(coNo) && between(r[1].substring(0, 8), begin, end)) list.add(r[1]);
                return page(list, f);
            }
            case "DirectQuerySettledOrder":
                return whole(records(coNo, o -> o.status.equals("settled") && between(o.date, begin, end)));
            case "DirectQueryUnsettledOrder":
                return whole(records(coNo, o -> o.status.equals("unsettled")));
            default:
                return "NUnknown command\n";
        }
    }

    static Order find(String coNo, String date, String bill) {
        for (Order o : orders)
            if ((coNo == null || o.coNo.equals(coNo)) && o.bill.equals(bill) && (date == null || o.date.equals(date))) return o;
        throw new IllegalArgumentException("Unknown order");
    }

    static List<String> records(String coNo, Predicate<Order> filter) {
        List<String> list = new ArrayList<>();
        for (Order o : orders) if (o.coNo.equals(coNo) && filter.test(o)) list.add(o.toString());
        return list;
    }

    // pos: index of the first record to send, empty from the first one
    static String page(List<String> list, Map<String, String> f) {
        int pos = f.get("pos").isEmpty() ? 0 : Integer.parseInt(f.get("pos"));
        int next = Math.min(list.size(), pos + Integer.parseInt(f.get("count")));
        return "Y\n" + next + "\n" + (next < list.size() ? "Y" : "N") + "\n" + String.join("", list.subList(pos, next));
    }

    static String whole(List<String> list) {
        return "Y\n" + list.size() + "\n" + String.join("", list);
    }

    static boolean between(String date, String begin, String end) {
        return date.compareTo(begin) >= 0 && date.compareTo(end) <= 0;
    }

    static BigDecimal money(String s) {
        return new BigDecimal(s).setScale(2);
    }

    static String today() {
        return LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
    }
}
