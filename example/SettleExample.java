// Example: how a merchant's program uses cmb.netpayment.Settle, here against the stand-in server of stubs/.
// mvn -B -q compile && java -cp target/classes example/SettleExample.java localhost:PORT
import cmb.netpayment.Settle;

public class SettleExample {
    public static void main(String[] args) {
        Settle settle = new Settle();
        show(settle, "SetOptions", settle.SetOptions(args[0]));
        settle.testit(); // 明文 HTTP：本机的替身服务器
        show(settle, "LoginC", settle.LoginC("0755", "000001", "888888"));

        StringBuffer orders = new StringBuffer();
        show(settle, "QueryUnsettledOrder", settle.QueryUnsettledOrder(orders));
        System.out.print(orders);

        // 记录：订单日期,订单号,参考号,金额,状态,清算日期,清算金额
        String[] first = orders.toString().split("\n")[0].split(",");
        // Takes the first record's bill number and reference number. With no unsettled orders the
        // split gives one empty field, so first[1] throws ArrayIndexOutOfBoundsException.
        show(settle, "SettleOrder " + first[1], settle.SettleOrder(first[1], first[2]));

        // Queries append to the buffer, so it is emptied before reuse.
        orders.setLength(0);
        show(settle, "QuerySettledOrder 20261101-20261231", settle.QuerySettledOrder("20261101", "20261231", orders));
        System.out.print(orders);

        show(settle, "Logout", settle.Logout());
    }

    static void show(Settle settle, String call, int code) {
        System.out.println(call + ": " + code + " " + settle.GetLastErr(code));
    }
}
