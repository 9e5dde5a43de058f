/*
 * Keeps a merchant session with a payment gateway over HTTP or HTTPS and uses it to settle,
 * cancel, part-settle or refund orders and to query settled, unsettled, single and refund records.
 * LoginC must run after SetOptions: it resolves the host, fetches a client number and serial
 * number, posts the credentials, and stores them in fields that every later request sends back.
 * Each operation posts form data to the gateway path and branches on the first character of the
 * reply: 'Y' success, 'N' failure with a message, 'R' re-login and repeat. Results come back as
 * status codes whose text GetLastErr builds from szStatusInfo plus the last stored message. Paged
 * queries share a cursor and last-page flag across calls.
 */
package cmb.netpayment;

import cmb.MerchantCode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Each public operation returns one of the INET_* codes below, and m_strErrMsg holds the detail
 * for the most recent failure.
 */
public class Settle {
    /**
     * These codes are also indexes into szStatusInfo, so their values must stay 0 to 17 in the
     * same order as the strings added in the constructor.
     */
    private static final int INET_SUCCESS = 0;				// 成功
    private static final int INET_COMMUNICATION_FAILURE = 1;// 通讯失败
    private static final int INET_ALREADY_LOGIN = 2;  		// 已经登陆
    private static final int INET_NOT_LOGIN = 3;        	// 没有登陆
    private static final int INET_LOGIN_FAILURE = 4;		// 登陆失败
    private static final int INET_LOGOUT_FAILURE = 5;	    // 退出失败
    private static final int INET_INPUTPARA_ERROR = 6;    	// 输入参数有误
    private static final int INET_CANNOT_QUERYONEORDER = 7; // 不能查询======不用
    private static final int INET_CANNOT_QUERYSETTLEDORDER = 8;//已清算帐单查询异常
    private static final int INET_CANNOT_QUERYCOUNT = 9;	// 查询订单个数异常--不用
    private static final int INET_CANNOT_QUERYUNSETTLEDORDER = 10;//未清算帐单查询异常
    private static final int INET_CANNOT_SETTLEORDER = 11;		  //清算单笔帐单异常
    private static final int INET_CANNOT_QUERYSINGLEORDER = 12;   //查询单笔订单异常
    private static final int INET_CANNOT_REFUNDORDER = 13;        //退单异常
    private static final int INET_CANNOT_FIND_PUBLICKEYFILE = 14;
    private static final int INET_MESSAGE_UNTRUTHFUL = 15;// 消息不可信任
    private static final int INET_CANNOT_QUERYREFUND = 16;

    private static final int INET_UNKOWN_FAILURE = 17;    	// 未知错误

    /**
     * Holds 18 strings, one per status code, indexed by the code value in GetLastErr.
     */
    private Vector szStatusInfo;	// 各状态码对应的描述字符串

    private boolean m_bHttps = true;//http加密标志，true：加密方式 false：明文方式
    /**
     * Set by SetOptions; LoginC passes it to GetServerName to find the host actually used.
     */
    private String m_strRootServer = new String();
    /**
     * Host name used in every request URL after a successful server lookup in LoginC.
     */
    private String m_strHttpServer = new String();
    private String m_strPort;//http端口
    /**
     * Every request URL is built as scheme + m_strHttpServer + "/" + this path + command name, so
     * the command name becomes the query string.
     */
    private String m_strPath = "NetPayment/BaseHttp.dll?";	//连接路径

    // 用户信息
    private boolean m_bLogin;				//登陆标志
    /**
     * Client number and serial number come from the DirectEnter reply during login and are sent
     * back with every later request.
     */
    private String m_strClientNo;			//客户号
    private String m_strSerialNo;			//流水号
    private String m_strBranchID;			//分行号
    private String m_strCoNo;				//支付商户号
    private String m_strPwd;				//登陆密码
    private String m_strProxyIP = new String();//暂时没用
    private char[] m_szStatusBuf;				//状态缓存
    /**
     * Filled from the text of an 'N' reply or a local message; GetLastErr appends it to the status
     * string when it is not empty.
     */
    private String m_strErrMsg;			//错误信息标识
    /**
     * Set by PageQuery from the flag in each 'Y' reply; concatPages loops until it turns true.
     */
    public boolean m_bIsLastPage;
    /**
     * Paging cursor sent as "pos"; PageReset clears it and PageQuery replaces it with the position
     * returned by the server.
     */
    private String m_strLastPos;
    ///////////////////////////////////////////////////////////// 构造函数//////////////////////////////////////////////////////////////////////
    public Settle() {
        // Session fields start empty and logged out, so every operation except login and options
        // returns INET_NOT_LOGIN until LoginC succeeds.
        m_bLogin = false;
        m_strClientNo = new String();
        m_strSerialNo = new String();
        m_strCoNo = new String();
        m_strPwd = new String();

        // 初始化状态信息
        szStatusInfo = new Vector();
        // The order of these additions must match the INET_* values: element 0 is for INET_SUCCESS
        // and element 17 for INET_UNKOWN_FAILURE.
        szStatusInfo.addElement("Success");
        szStatusInfo.addElement("Communication failed");
        szStatusInfo.addElement("You have already loged in");
        szStatusInfo.addElement("You have not loged in");
        szStatusInfo.addElement("Login failed");
        szStatusInfo.addElement("Logout failed");
        szStatusInfo.addElement("Inputed parameters are not correct");
        szStatusInfo.addElement("Can't query this order bill");
        szStatusInfo.addElement("Can't get settled orders");
        szStatusInfo.addElement("Can't get the count of unsettled order");
        szStatusInfo.addElement("Can't get unsettled orders");
        szStatusInfo.addElement("Can't settle or cancel this order bill");
        szStatusInfo.addElement("Can't get single order");
        szStatusInfo.addElement("Can't do refund for this order");
        szStatusInfo.addElement("Can't find public key file");
        szStatusInfo.addElement("This message can NOT be trusted");
        szStatusInfo.addElement("Can't get refund data");
        szStatusInfo.addElement("Some unknown error");
    }
/////////////////////////////////////////////////////Public 方法//////////////////////////////////////////////////////////////////////
/******取消交易方法********************************************************************************************************************/
    public int CancelOrder(String szBillNo, String szRefNo) {
        // A Validate value of "N" makes ProcOrder post to the same settle endpoint as SettleOrder,
        // but asks for cancellation instead of settlement.
        return ProcOrder(szBillNo, szRefNo, "", "N");
    }
    /******与服务器交互***********************************************************************************************************************/
    private String ContactServer(String serverAddr, String szCmd) {
        // Sends a request with the given HTTP method and returns the whole reply body, or "" on
        // any exception, so callers treat an empty string as communication failure.
        String serverAnswer = "";
        try {
            // 没有命令，则使用GET方式
            if (szCmd.length() == 0) szCmd = "GET";
            // An empty method name falls back to GET, which is how GetCookieInfo calls this.
            URL url = new URL(serverAddr);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod(szCmd);
            BufferedInputStream ins = new BufferedInputStream(conn.getInputStream());

            byte[] buf = new byte[4096];
            int length = 0;
            StringBuffer str = new StringBuffer();
            // Reads 4096-byte chunks until read returns -1; each chunk is decoded as GB2312 and
            // appended to the buffer.
            while (length != -1) {
                length = ins.read(buf, 0, 4096);
                if (length != -1) {
                    str.append((new String(buf, 0, length, "GB2312")));
                }
            }
            ins.close();
            conn.disconnect();
            serverAnswer = str.toString();
        } catch (Exception e) {
            // The trace is printed and the reply becomes "", so the caller only sees the empty
            // string and not the exception.
            e.printStackTrace();
            serverAnswer = "";
        }
        return serverAnswer;
    }

    /**
     * Posts the branch, merchant number, password, client number and serial number to DirectLogonC
     * and returns true only when the reply starts with 'Y'; for other replies it stores the reason
     * in m_strErrMsg.
     */
    private boolean DirectLoginC(String szBraNo, String szCoNo, String szPwd, String szClientNo, String szSerialNo) {
        boolean bRet = true;
		String szBuf = "";
        String szRet = "";

        String  szHttp = (m_bHttps) ? "https://" : "http://";

        szBuf += "BranchID=" + szBraNo + "&CoNo=" + szCoNo + "&Pwd=" + szPwd + "&ClientNo=" + szClientNo + "&SerialNo=" + szSerialNo;
        // DoPostCmd returns "" on any I/O error, which falls into the empty-reply branch below.
        szRet = DoPostCmd(szHttp + m_strHttpServer + "/" + m_strPath + "DirectLogonC" , szBuf);

        if (szRet.length() != 0) {
            switch (szRet.charAt(0)) {
                case 'Y':			// 登陆成功
                    break;

                case 'N':			// 登陆失败
                    // Drops the leading flag and the final character, so a reply "Nbad password\n"
                    // leaves "bad password".
                    m_strErrMsg = szRet.substring(1, szRet.length() - 1);
                    bRet = false;
                    break;

                default:
                    m_strErrMsg = "Can't recognize the returned flag";
                    bRet = false;
                    break;
            }
        } else {
            // Here szRet is empty, so m_strErrMsg is cleared and GetLastErr shows only the status
            // text.
            bRet = false;
            m_strErrMsg = szRet;
        }
        return bRet;
    }
    /**
     * Posts cmdLine as a GB2312-encoded body and returns the reply as text; any exception or null
     * read gives "", so callers never receive null.
     */
    private String DoPostCmd(String commAddr, String cmdLine) {
        String ansInfo = null;
			URLConnection u = null;
        try {
            URL url = new URL(commAddr);
            u = url.openConnection();
            u.setUseCaches(false);
            u.setDoInput(true);
            u.setDoOutput(true);

            FilterOutputStream out = new BufferedOutputStream(u.getOutputStream());
            // Setting doOutput earlier is what allows getOutputStream, and writing a body sends
            // the request as a POST.
            out.write(cmdLine.getBytes("GB2312"));

            // The output stream must be closed before the input is read so that the whole request
            // body is sent first.
            out.close();

            // Opening the input stream makes the connection send the request and read the
            // response; ReadByteStream then collects the full body.
            BufferedInputStream ins = new BufferedInputStream(u.getInputStream());


            ansInfo = ReadByteStream(ins);
            ins.close();
			if(ansInfo==null)
			{
				return "";
			}
        } catch (IOException  ioe)
        {
			return "";
		}
		catch (Exception e)
		{
			return "";
		}
       return ansInfo;
    }
    /*********获取CookieInfo*********************************************************************************************************/
    private boolean GetCookieInfo(Vector vInfo) {
        // Always adds three elements to vInfo, client number, serial number and a message, so
        // LoginC can read indexes 0 to 2 whether or not the call succeeded.
        String szClientNo = new String();
        String szSerialNo = new String();
        String szMessage = new String();
        String szRet = new String();

        boolean bRet = true;
        String szHttp = (m_bHttps) ? "https://" : "http://";

        // DirectEnter is fetched with GET and no parameters; its reply supplies the session
        // numbers used by DirectLoginC.
        szRet = ContactServer(szHttp + m_strHttpServer + "/" + m_strPath + "DirectEnter", "");
        if (szRet.length() != 0) {
            switch (szRet.charAt(0)) {
                case 'Y':
                    // Skips the flag and its separator; for a reply "Y\n123\n456\n" the remaining
                    // text is "123\n456\n", giving client number "123" and serial number "456".
                    szRet = szRet.substring(2);
                    szClientNo = GetText(szRet, '\n');
                    // Moves past the first newline so the next GetText reads the second line.
                    szRet = szRet.substring(szRet.indexOf("\n") + 1);
                    szSerialNo = GetText(szRet, '\n');
                    break;

                case 'N':
                    // Same trimming as elsewhere: the flag and the last character are removed from
                    // the failure text.
                    szMessage = szRet.substring(1, szRet.length() - 1);
                    bRet = false;
                    break;
                default:
                    szMessage = "Can't recognize the returned flag";
                    bRet = false;
                    break;
            }
            vInfo.addElement(szClientNo);
            vInfo.addElement(szSerialNo);
            vInfo.addElement(szMessage);
        } else {
            // An empty reply still fills all three slots, with a fixed message in the third one
            // that LoginC copies into m_strErrMsg.
            szRet = "return null";
            vInfo.addElement(szClientNo);
            vInfo.addElement(szSerialNo);
            vInfo.addElement(szRet);
            bRet = false;
        }
        return bRet;
    }
/*********获取LastErr*************************************************************************************************************/
    public String GetLastErr(int nStatus) {
        // Status codes outside 0 to 17 are clamped to INET_UNKOWN_FAILURE, so elementAt never gets
        // an out-of-range index.
        String ret = "";

        if (nStatus > INET_UNKOWN_FAILURE || nStatus < INET_SUCCESS) {
            nStatus = INET_UNKOWN_FAILURE;
        }

        ret = (String) (szStatusInfo.elementAt(nStatus));
        // The detail message is appended only when one exists, e.g. code 4 with message "bad
        // password" gives "Login failed: bad password".
        if (m_strErrMsg != null && m_strErrMsg.length() != 0) ret += ": " + m_strErrMsg;
        return ret;
    }
/*********获取serverName***********************************************************************************************************/
    private String GetServerName(String strName) {
        // Returns the host name for requests; the result is upper-cased, and an empty string tells
        // LoginC that the lookup failed.
        String ret = "";
        String strTestName = "WWW.NETPAY.EXAMPLE";
        String szHttp = (m_bHttps) ? "https://" : "http://";

        // Upper-casing lets the comparison with the test name ignore case, and the upper-cased
        // name is returned as the host.
        strName = strName.toUpperCase();
        if (!strName.equals(strTestName)) {
            ret = strName;
        } else {
            // Only for the test host name is the real server name read from ServerName.txt on that
            // host; the file's whole body becomes the host name.
            ret = ContactServer(szHttp + strTestName + "/NetPayment/ServerName.txt", "GET");
        }

        return ret;
    }
/*********获取text******************************************************************************************************************/
    private String GetText(String szSrc, char ch) {
        // Returns the prefix of szSrc before the first ch, or the whole string when ch does not
        // occur; GetText("ab\ncd", '\n') gives "ab".
        int unLength = szSrc.length();
        String szRet = new String();
        int i;
        char c;

        // Builds the result one character at a time by string concatenation, so the cost grows
        // with the square of the prefix length.
        for (i = 0; i < unLength; ++i) {
            c = szSrc.charAt(i);
            if (c == ch) {
                break;
            }
            szRet += c ;
        }

        return szRet;
    }
/*********用户登陆*******************************************************************************************************************/
    public int LoginC(String szBraNo, String szCoNo, String szPwd) {
        // The error message is cleared first so a stale message from an earlier call is not shown
        // for this result.
        m_strErrMsg = "";
        // 已经登陆
        if(m_bLogin) return INET_ALREADY_LOGIN;

        boolean bRet = true;

        // All three inputs must be non-empty; any empty one returns INET_INPUTPARA_ERROR before
        // any network call.
        if(szBraNo.length() == 0 || szCoNo.length() == 0 ||
                szPwd.length() == 0) {
            bRet = false;
        }

        if(!bRet) return INET_INPUTPARA_ERROR;
        // The host is resolved on every login, so SetOptions must have set m_strRootServer first.
        String strServer = GetServerName(m_strRootServer);

        if(strServer.length() == 0) {
            return INET_COMMUNICATION_FAILURE;
        }
        m_strHttpServer = strServer;

/**************************************************** 获取用户登陆随机码 ***************************************************************/
        Vector vCoInfo = new Vector();

        // A failed DirectEnter call reports communication failure and copies its third element
        // into m_strErrMsg.
        if (!GetCookieInfo(vCoInfo)) {
            m_strErrMsg = (String)vCoInfo.elementAt(2);
            return INET_COMMUNICATION_FAILURE;
        }

        String   szClientNo;
        String   szSerialNo;

        szClientNo = (String)vCoInfo.elementAt(0);
        szSerialNo = (String)vCoInfo.elementAt(1);

        // The session numbers are stored before the credential post, so they are kept even if
        // DirectLoginC fails.
        m_strClientNo = (String)vCoInfo.elementAt(0);
        m_strSerialNo = (String)vCoInfo.elementAt(1);

        // DirectLoginC has already put the reason into m_strErrMsg when this returns
        // INET_LOGIN_FAILURE.
        if (!DirectLoginC(szBraNo,szCoNo, szPwd, szClientNo, szSerialNo)) {
            return INET_LOGIN_FAILURE;
        }

/*********保存用户的信息***************************************************************************************************************/
        m_strBranchID = szBraNo;
        // These saved credentials are what every 'R' branch passes back to LoginC when it logs in
        // again.
        m_strCoNo = szCoNo;
        m_strPwd = szPwd;

        // m_bLogin is set only on this success path; each operation checks it before posting.
        m_bLogin = true;
        return INET_SUCCESS;
    }
/*******退出登陆***************************************************************************************************************/
    public int Logout() {
        // Posts the session numbers to DirectExit; only a reply starting with 'Y' clears the
        // session, and any other reply leaves m_bLogin true.
        boolean bRet = true;
        m_strErrMsg = "";
        // 没有登陆
        if (!m_bLogin) return INET_NOT_LOGIN;

        String szBuf = "";
        String szRet = "";
        String szHttp = (m_bHttps)?"https://":"http://";
        // Only the client number and serial number are sent, so they must still be the values from
        // the current login.
        szBuf = szBuf + "ClientNo=" + m_strClientNo + "&SerialNo=" + m_strSerialNo;
        szRet = DoPostCmd(szHttp + m_strHttpServer + "/" + m_strPath + "DirectExit", szBuf);

        if (szRet.length() != 0) {
            switch (szRet.charAt(0)) {
                case 'Y': // 退出成功
                    // The merchant number, password and session numbers are cleared and m_bLogin
                    // reset, so any later operation returns INET_NOT_LOGIN until LoginC runs
                    // again.
                    m_strCoNo = "";
                    m_strPwd = "";
                    m_strClientNo = "";
                    m_strSerialNo = "";
                    m_bLogin = false;
                    bRet = true;
                    break;

                default:
                    m_strErrMsg = "Can't recognize the returned flag";
                    bRet = false;
                    break;
            }
        } else {
            // An empty reply means DoPostCmd failed, and m_strErrMsg becomes "".
            bRet = false;
            m_strErrMsg = szRet;
        }

        if(!bRet) {
            return INET_LOGOUT_FAILURE;
        }

        return INET_SUCCESS;
    }

    /**
     * Fetches one page for strCmd, appends its data to vct, and updates m_strLastPos and
     * m_bIsLastPage; it returns FailID on a server or parse failure so each caller reports its own
     * code.
     */
    private int PageQuery(String strCmd, String strData, int count, int FailID, String strLoginErrMsg, StringBuffer vct) {
        boolean bRet = true;
        // Unlike LoginC and ProcOrder, this does not clear m_strErrMsg, so an old message can stay
        // in place after a success.
        if (!m_bLogin) return INET_NOT_LOGIN;

        String szBuf = "";
        String szRet = "";
        String szHttp = (m_bHttps)?"https://":"http://";
        String strAllData = "";

        // The cursor and page size go before strData, which callers start with '&' or leave empty;
        // PageReset should run before the first page so pos starts as "".
        strAllData = "ClientNo=" + m_strClientNo + "&SerialNo=" + m_strSerialNo
                + "&pos=" + m_strLastPos + "&count=" + count + strData;
        szRet = DoPostCmd(szHttp + m_strHttpServer + "/" + m_strPath + strCmd, strAllData);

        if (szRet.length() != 0) {
            switch(szRet.charAt(0)) {
                case 'Y':
                    int iRet;
                    int iRet2;
                    // A 'Y' reply has the layout flag, separator, cursor line, flag line, data,
                    // for example "Y\n42\nY\nrows..." where "42" is the next cursor.
                    iRet = szRet.indexOf('\n',2);
                    // The cursor runs from index 2 to the first newline after it and is sent as
                    // pos in the next request.
                    m_strLastPos = szRet.substring(2,iRet);
                    iRet2 = szRet.indexOf('\n',iRet+1);
                    // The character just before the second newline marks whether more pages exist:
                    // 'Y' means another page follows, so m_bIsLastPage is false; any other
                    // character ends paging.
                    m_bIsLastPage = szRet.charAt(iRet2-1) != 'Y';
                    // Everything after the second newline is page data and is appended, so
                    // repeated calls build up all pages in vct.
                    vct.append(szRet.substring(iRet2+1));
                    bRet = true;
                    break;
                case 'N':
                    m_strErrMsg = szRet.substring(1, szRet.length() - 1);
                    bRet = false;
                    break;
                case 'R':
                    // On 'R' the session is marked logged out and LoginC runs with the saved
                    // credentials; if that fails the caller's message is stored and
                    // INET_LOGIN_FAILURE is returned.
                    m_bLogin = false;
					if(LoginC(m_strBranchID, m_strCoNo, m_strPwd) != INET_SUCCESS)
                    {
                        m_strErrMsg = strLoginErrMsg;
                        return INET_LOGIN_FAILURE;
                    }
                    // After a new login the same page request is sent again with the same cursor,
                    // so no data is skipped or repeated.
                    return PageQuery(strCmd, strData, count, FailID,strLoginErrMsg, vct);
                default:
                    m_strErrMsg = "Can't recognize the returned flag";
                    bRet = false;
                    break;
            }
        } else {
            // An empty reply gets a fixed message here, unlike the other methods, which store the
            // empty reply itself.
            m_strErrMsg = "Server returns nothing";
            bRet = false;
        }
        if(!bRet) {
            // The caller supplies FailID, so the same parsing can report INET_CANNOT_QUERYREFUND,
            // INET_CANNOT_QUERYSETTLEDORDER or INET_CANNOT_QUERYUNSETTLEDORDER.
            return FailID;
        }
        return INET_SUCCESS;
    }

    /**
     * Starts a new page sequence: the next PageQuery sends an empty pos, and m_bIsLastPage is
     * false until a reply sets it.
     */
    public void PageReset() {
        m_bIsLastPage = false;
        m_strLastPos = "";
    }
/*************************************************************************************************************************************/
    private int ProcOrder(String szBillNo,String szRefNo, String szPartAmount,String szValidate){
        // Shared by SettleOrder ("Y"), CancelOrder ("N") and SettlePartOrder ("P"); it validates
        // input, posts to the matching endpoint and maps the reply to INET_SUCCESS or
        // INET_CANNOT_SETTLEORDER.
        String szBuf = "";
        String szRet = "";
        boolean bRet = true;
        String szHttp = (m_bHttps)?"https://":"http://";
        m_strErrMsg = "";

        // Checked after clearing the message, so a not-logged-in result shows only the status
        // text.
        if (!m_bLogin) return INET_NOT_LOGIN;

        String  strCoNo = m_strCoNo;
        // The stored merchant number, bill number and reference number must all be non-empty; the
        // part amount is checked only in the "P" branch.
        if("".equals(strCoNo) ||
                "".equals(szBillNo) ||
                "".equals(szRefNo)		) {
            return INET_INPUTPARA_ERROR;
        }

/**************************************************************************************************************************************/

        if(szValidate == "Y" || szValidate == "N"){
            // 清算帐单
            szBuf = szBuf + "CoNo=" + strCoNo + "&BillNo=" + szBillNo +
                    "&RefNo=" + szRefNo + "&Validate=" + szValidate +
                    "&ClientNo=" + m_strClientNo + "&SerialNo=" + m_strSerialNo;
            // "Y" and "N" go to DirectSettleOrder with a Validate field carrying the same letter.
            szRet = DoPostCmd(szHttp + m_strHttpServer + "/" + m_strPath + "DirectSettleOrder", szBuf );
        }
/**************************************************************************************************************************************/
        if(szValidate=="P"){
            // An empty amount is rejected before parsing, which would otherwise throw
            // NumberFormatException.
            if ("".equals(szPartAmount)) return INET_INPUTPARA_ERROR;
            try {
                // Amounts that parse to zero, such as "0" or "0.00", return INET_INPUTPARA_ERROR,
                // and text such as "1,00" fails to parse and returns the same code.
                if (Float.valueOf(szPartAmount).floatValue() == 0) return INET_INPUTPARA_ERROR;
            } catch (NumberFormatException e) {
                return INET_INPUTPARA_ERROR;
            }
            szBuf = szBuf + "CoNo=" + strCoNo + "&BillNo=" + szBillNo +
                    "&RefNo=" + szRefNo + "&PartAmount=" + szPartAmount +
                    "&ClientNo=" + m_strClientNo + "&SerialNo=" + m_strSerialNo;
            szRet = DoPostCmd(szHttp + m_strHttpServer + "/" + m_strPath + "DirectSettlePartOrder", szBuf );
        }

/**************************************************************************************************************************************/
        if (szRet.length() != 0) {
            char cMode = szRet.charAt(0);
            switch(cMode) {
                case 'Y':
                    bRet = true;
                    break;
                case 'N':
                    m_strErrMsg = szRet.substring(1, szRet.length() - 1);
                    bRet = false;
                    break;
                case 'R':
                    // The re-login uses the saved branch, merchant number and password; on success
                    // the same request is repeated with a fresh session.
                    m_bLogin = false;
                    if(LoginC(m_strBranchID,m_strCoNo, m_strPwd) != INET_SUCCESS) {
                        m_strErrMsg = "While Settle or cancel Order";
                        return INET_LOGIN_FAILURE;
                    }
                    return ProcOrder(szBillNo, szRefNo, szPartAmount, szValidate);
                default:
                    m_strErrMsg = "Can't recognize the returned flag";
                    bRet = false;
                    break;
            }
        } else {
            // An empty reply from DoPostCmd leaves an empty message, so GetLastErr shows only the
            // status text.
            m_strErrMsg = szRet;
            bRet = false;
        }
        if(!bRet) {
            return INET_CANNOT_SETTLEORDER;
        }
        return INET_SUCCESS;
    }
/****************************************************************************************************/
    public int QueryRefundByDate( String strStartDate, String strEndDate,StringBuffer vct ){
        // Fetches every refund page in the date range through concatPages, 100 records per
        // request, appending all of them to vct.
        return concatPages(
                "DirectQueryRefundByDate",
                "&BeginDate=" + strStartDate+ "&EndDate="+ strEndDate,
                INET_CANNOT_QUERYREFUND, "While Query Refund",
                vct);
    }

    public int QueryRefundByDatePage(String strStartDate,String strEndDate,int count,StringBuffer vct){

        // Both dates must be exactly 8 characters; for example "20240101" passes, while "2024-1-1"
        // returns INET_CANNOT_QUERYREFUND with "Invalid Date format".
        if (strStartDate.length() != 8 || strEndDate.length() != 8) {
            m_strErrMsg = "Invalid Date format";
            return INET_CANNOT_QUERYREFUND;
        }
        // Returns one page of up to count records and moves the shared cursor; call PageReset
        // before the first page of a new query.
        return PageQuery(
                "DirectQueryRefundByDate",
                "&BeginDate=" + strStartDate+ "&EndDate="+ strEndDate,
                count, INET_CANNOT_QUERYREFUND, "While QueryRefundByDate", vct);
    }
/****************************************************************************************************/
    public int QuerySettledOrder(String startDate, String endDate, StringBuffer vct){
        // Type 0 selects the request-date query, and all pages are collected into vct.
        return QuerySettledOrder0(startDate, endDate,0,vct);
    }

    private int QuerySettledOrder0(String startDate, String endDate, int type, StringBuffer vct){
        // Uses the same paged endpoint as QuerySettledOrderByPage0 and loops through concatPages
        // until the last page.
        return concatPages("DirectQuerySettledOrderByPage", "&BeginDate=" + startDate + "&EndDate=" + endDate + "&Type=" + type, INET_CANNOT_QUERYSETTLEDORDER, "While QuerySettledOrder", vct);
    }

    /**
     * Queries settled orders through the non-paged DirectQuerySettledOrder endpoint and appends
     * the whole result to vct in one call.
     */
    public int QuerySettledOrder0(String startDate, String endDate, StringBuffer vct){
        boolean bRet = true;
        int nResult = INET_SUCCESS;

        if (!m_bLogin) return INET_NOT_LOGIN;

        String szBuf = "";
        String szRet = "";
        String szHttp = (m_bHttps)?"https://":"http://";

        // Sends the merchant number explicitly, while the paged settled-order query relies on the
        // session numbers alone.
        szBuf = szBuf + "CoNo=" + m_strCoNo + "&BeginDate=" + startDate +
                "&EndDate=" + endDate +
                "&ClientNo=" + m_strClientNo + "&SerialNo=" + m_strSerialNo;
        szRet = DoPostCmd(szHttp + m_strHttpServer + "/" + m_strPath + "DirectQuerySettledOrder", szBuf );

        if (szRet.length() != 0) {
            char cMode = szRet.charAt(0);
            switch(cMode) {
                case 'Y':
                    String str;
                    String str1;

                     // Skips the flag and separator, then the whole first line, so the data starts
                     // on the second line.
                     str = szRet.substring(2);
                    str = str.substring(str.indexOf("\n") + 1);

                    // Keeps the text up to the first NUL character, or all of it when no NUL is
                    // present.
                    str1 = GetText(str, '\0');

                    vct.append(str1);
                    bRet = true;
                    break;

                case 'N':
                    m_strErrMsg = szRet.substring(1, szRet.length()-1);
                    bRet = false;
                    break;
                case 'R':
                    // After a successful re-login the query is repeated through the paged
                    // QuerySettledOrder, not through this method.
                    m_bLogin = false;
					if(LoginC(m_strBranchID, m_strCoNo, m_strPwd) != INET_SUCCESS)
                    {
                        m_strErrMsg = "While QuerySettledOrder";
                        return INET_LOGIN_FAILURE;
                    }
                    return QuerySettledOrder(startDate, endDate, vct);
                default:
                    m_strErrMsg = "Can't recognize the returned flag";
                    bRet = false;
                    break;
            }
        } else {
            m_strErrMsg = szRet;
            bRet = false;
        }
        if(bRet) {
            nResult = INET_SUCCESS;
        } else {
            nResult = INET_CANNOT_QUERYSETTLEDORDER;
        }
        return nResult;
    }
/****************************************************************************************************/
    public int QuerySettledOrderByPage(String startDate, String endDate, int count, StringBuffer vct){
        // Type 0 is passed, selecting the request-date query for this single page.
        return QuerySettledOrderByPage0(startDate, endDate, count, 0, vct);
    }

    // Type : 1: SettleDate  0 : RequestDate
    private int QuerySettledOrderByPage0(String startDate, String endDate, int count, int type, StringBuffer vct){
        // The date range and Type are sent on each page; the cursor from the previous reply picks
        // the position.
        return PageQuery(
                "DirectQuerySettledOrderByPage",
                "&BeginDate=" + startDate + "&EndDate=" + endDate + "&Type=" + type,
                count, INET_CANNOT_QUERYSETTLEDORDER, "While QuerySettledOrder", vct);
    }
/****************************************************************************************************/
    public int QuerySettledOrderBySettleDate(String startDate, String endDate, StringBuffer vct){
        // Collects all pages of settled orders filtered by settle date (type 1).
        return QuerySettledOrder0(startDate, endDate, 1, vct);
    }
    public int QuerySettledOrderBySettleDateByPage(String startDate, String endDate, int count, StringBuffer vct){
        // One page of the settle-date query; the shared cursor must be reset with PageReset before
        // a new sequence.
        return QuerySettledOrderByPage0(startDate, endDate, count, 1, vct);
    }
/****************************************************************************************************/
    public int QuerySingleOrder(String szOrderDate, String szBillNo, StringBuffer vct){
        // Uses the merchant number stored at login as CoNo.
        return QuerySingleOrder0(m_strCoNo, szOrderDate, szBillNo, vct);
    }

    /**
     * Posts one date and bill number and appends the reply text after the two-character header, up
     * to the first NUL, to vct.
     */
    private int QuerySingleOrder0(String szCoNo, String szOrderDate, String szBillNo, StringBuffer vct){
        int nResult = INET_SUCCESS;
        if (!m_bLogin) {
            return INET_NOT_LOGIN;
        }

        boolean bRet = true;
        String szBuf = "";

        String szRet = "";
        String  szHttp = (m_bHttps) ? "https://" : "http://";

        // szCoNo is sent as given, so QuerySingleOrderSpecial can pass a value other than the
        // merchant number.
        szBuf = szBuf + "CoNo=" + szCoNo + "&Date=" + szOrderDate +
                "&BillNo=" + szBillNo + "&ClientNo=" + m_strClientNo +
                "&SerialNo=" + m_strSerialNo;
        szRet = DoPostCmd(szHttp + m_strHttpServer + "/" + m_strPath + "DirectQuerySingleOrder", szBuf);

        if (szRet.length() != 0) {
            char cMode = szRet.charAt(0);
            switch (cMode) {
                case 'Y': // 查询成功
                    String str;
                    String str1;
                    // Unlike the list queries, no header line is skipped after the flag and
                    // separator.
                    str = szRet.substring(2);

                    // The data is cut at the first NUL, or kept whole when none is present.
                    str1 = GetText(str, '\0');
                    vct.append(str1);
                    bRet = true;
                    break;

                case 'N': // 查询失败
                    m_strErrMsg = szRet.substring(1, szRet.length()-1);
                    bRet = false;
                    break;
                case 'R':
                    m_bLogin = false;
                    if(LoginC(m_strBranchID, m_strCoNo, m_strPwd) != INET_SUCCESS) {
                        m_strErrMsg = "While Do Order Refund ";
                        return INET_LOGIN_FAILURE;
                    }
                    return QuerySingleOrder0(szCoNo, szOrderDate, szBillNo, vct);
                default:
                    m_strErrMsg = "Can't recognize the returned flag";
                    bRet = false;
                    break;
            }
        } else {
            m_strErrMsg = szRet;
            bRet = false;
        }

        if (bRet) {
            nResult = INET_SUCCESS;
        } else {
            nResult = INET_CANNOT_QUERYSINGLEORDER;
        }

        return nResult;
    }

    public int QuerySingleOrderSpecial(String szOrderDate, String szBillNo, StringBuffer vct){
        // Passes the literal "Full" as CoNo instead of the stored merchant number.
        return QuerySingleOrder0("Full", szOrderDate, szBillNo, vct);
    }
/****************************************************************************************************/
    public int QueryTransact(String szDate, StringBuffer vct){
        // Uses the same date as both start and end with type 1, so it returns all settle-date
        // records for that one day.
        return QuerySettledOrder0(szDate, szDate, 1, vct);
    }

    public int QueryTransactByPage(String szDate, int count, StringBuffer vct){
        // Paged form of QueryTransact, again with one date and type 1.
        return QuerySettledOrderByPage0(szDate, szDate, count, 1, vct);
    }
/****************************************************************************************************/
    public int QueryUnsettledOrder(StringBuffer vct){
        // An empty strData means only the session, cursor and count are sent; all pages are
        // appended to vct.
        return concatPages("DirectQueryUnsettledOrderByPage", "", INET_CANNOT_QUERYUNSETTLEDORDER, "While Query Unsettled Order", vct);
    }

    /**
     * Non-paged query through DirectQueryUnsettledOrder that appends the whole result in one call.
     */
    public int QueryUnsettledOrder0(StringBuffer vct){
        boolean bRet = true;
        m_strErrMsg = "";

        if (!m_bLogin) return INET_NOT_LOGIN;

        String szBuf = "";
        String szRet = "";
        String szHttp = (m_bHttps)?"https://":"http://";

        // The merchant number is sent with the session numbers; the paged variant sends none.
        szBuf = szBuf + "CoNo=" + m_strCoNo + "&ClientNo=" + m_strClientNo + "&SerialNo=" + m_strSerialNo;
        szRet = DoPostCmd(szHttp + m_strHttpServer + "/" + m_strPath + "DirectQueryUnsettledOrder", szBuf );

        if (szRet.length() != 0) {
            char cMode = szRet.charAt(0);
            switch(cMode) {
                case 'Y':
                    String str;
                    String str1;
                    str = szRet.substring(2);
                    // The first line after the header is dropped, then the text is cut at the
                    // first NUL.
                    str1 = str.substring(str.indexOf("\n") + 1);
                    str1 = GetText(str1, '\0');
                    vct.append(str1);
                    bRet = true;
                    break;

                case 'N':
                    m_strErrMsg = szRet.substring(1, szRet.length() - 1);
                    bRet = false;
                    break;
                case 'R':
                    m_bLogin = false;
                    if(LoginC(m_strBranchID, m_strCoNo, m_strPwd) != INET_SUCCESS) {
                        m_strErrMsg = "While QueryUnsettledOrder";
                        return INET_LOGIN_FAILURE;
                    }
                    // After re-login the request is repeated through the paged
                    // QueryUnsettledOrder, not this method.
                    return QueryUnsettledOrder(vct);
                default:
                    m_strErrMsg = "Can't recognize the returned flag";
                    bRet = false;
                    break;
            }
        } else {
            m_strErrMsg = szRet;
            bRet = false;
        }
        if(!bRet) {
            return INET_CANNOT_QUERYUNSETTLEDORDER;
        }

        return INET_SUCCESS;
    }


    public int QueryUnsettledOrderByPage(int count, StringBuffer vct){
        // One page of unsettled orders; the next call continues from m_strLastPos until
        // m_bIsLastPage turns true.
        return PageQuery("DirectQueryUnsettledOrderByPage",
                "",
                count, INET_CANNOT_QUERYUNSETTLEDORDER, "While QueryUnsettledOrder", vct);
    }


    /***********************小帮助函数****************************************************************************************/

    private static String ReadByteStream(BufferedInputStream ins) throws IOException {
        // Reads the stream to its end in 128-byte blocks, then copies them into one array of
        // exactly the total size and decodes it once as GB2312.
        LinkedList	 v = new LinkedList();  //连接列表结构，相当于动态数组
        int	size = 0 ;
        String  ansInfo;

        // Each block is kept with the byte count actually read, because the last read (or any
        // read) can return fewer than 128 bytes.
        while (true) {

            // A new array is made for each block, since the list keeps a reference to every
            // earlier one.
            byte[]	buf = new byte[128];	//定义一个指定长度的数组空间

            int	i = ins.read(buf);          //从输入流读一定长度
            if (i == -1)                    //流结束
                break;
            size += i ;                     //记录当前读取字节的个数
            v.add(new mybuf(buf,i));        //向队尾添加缓存块
        }

        // The total size is known only after the stream ends, so the final array is sized here.
        byte[]	 bufs = new byte[size];     //实际读入的总数据
        int	j=0;
        ListIterator	itr = v.listIterator();
        while(itr.hasNext())
        {
            mybuf m=(mybuf)(itr.next());	//获得下一个元素mybuf
            for(int i = 0;i< m.size ;i++ )	//轮询读取的数据
                bufs[j++] = m.buf[i];         //按照读取的顺序，依次写入bufs
        }
        // Decoding once over the joined bytes keeps multi-byte GB2312 characters intact across
        // block boundaries.
        ansInfo=new String(bufs,"GB2312");	// 组成新的字符串
        return ansInfo;
    }



    // 退款：以 SHA1 摘要作为校验码提交退款请求
    public int RefundOrder(String szOrderDate,
                           String szBillNo,
                           String szRefundAmount,
                           String szRefundTime,
                           String szRefundVcode){
        // Posts a refund for one order with a digest in Vcode instead of the caller's verification
        // code; on 'R' it logs in again and repeats with the new session numbers.
        boolean bRet = true;
        int nResult = INET_SUCCESS;

        // 尚未登陆
        if (!m_bLogin) return INET_NOT_LOGIN;

        String  szBuf = "";
        String  szRet = "";
        String  szHttp = (m_bHttps) ? "https://" : "http://";
        String  vcode ;
        try {
            StringBuffer digestSrc;
            digestSrc= new StringBuffer();
            // The digest input joins serial number, caller verification code, client number,
            // branch, merchant number, date, bill number, amount and time in this order with no
            // separators; changing the order changes the digest.
            digestSrc.append(m_strSerialNo );
            digestSrc.append(szRefundVcode );
            digestSrc.append(m_strClientNo );
            digestSrc.append(m_strBranchID );
            digestSrc.append(m_strCoNo );
            digestSrc.append(szOrderDate );
            digestSrc.append(szBillNo );
            digestSrc.append(szRefundAmount );
            digestSrc.append(szRefundTime );
            // Any exception from hashing stops the refund with INET_CANNOT_REFUNDORDER before
            // anything is posted.
            vcode = MerchantCode.hashString(digestSrc.toString(),"SHA1");
        }
        catch (Exception e) {
            // The exception text is stored so GetLastErr shows it after the status string.
            m_strErrMsg = new StringBuffer("Do Digest error:").append(e.getMessage()).toString();
            return INET_CANNOT_REFUNDORDER;
        }
        // The caller's szRefundVcode is used only in the digest and is not posted itself.
        StringBuffer postData;
        postData = new StringBuffer();
        postData.append("Date=");
        postData.append(szOrderDate);
        postData.append("&BillNo=");
        postData.append(szBillNo);
        postData.append("&Amount=");
        postData.append(szRefundAmount);
        postData.append("&Desc=");
        // The refund time is sent in the Desc field.
        postData.append(szRefundTime);
        postData.append("&Vcode=");
        postData.append(vcode);
        postData.append("&ClientNo=");
        postData.append(m_strClientNo);
        postData.append("&SerialNo=");
        postData.append(m_strSerialNo);
        szBuf = postData.toString();
        // Field values are joined without URL encoding, so the server receives them as given.
        szRet = DoPostCmd(szHttp + m_strHttpServer + "/" + m_strPath + "DirectRefund", szBuf);

        if (szRet.length() != 0) {
            char	cMode = szRet.charAt(0);
            switch(cMode) {
                case 'Y':
                    bRet = true;
                    break;
                case 'N':
                    m_strErrMsg = szRet.substring(1, szRet.length()-1);
                    bRet = false;
                    break;
                case 'R':
                    m_bLogin = false;
                    if(LoginC(m_strBranchID, m_strCoNo, m_strPwd) != INET_SUCCESS) {
                        m_strErrMsg = "While Do Order Refund ";
                        return INET_LOGIN_FAILURE;
                    }
                    // The repeated call builds a new digest, because the serial number and client
                    // number changed with the new login.
                    return RefundOrder(szOrderDate, szBillNo, szRefundAmount, szRefundTime,szRefundVcode);
                default:
                    m_strErrMsg = "Can't recognize the returned flag";
                    bRet = false;
                    break;
            }
        } else {
            m_strErrMsg = szRet;
            bRet = false;
        }

        if(bRet) nResult = INET_SUCCESS;
        else     nResult = INET_CANNOT_REFUNDORDER;

        return nResult;
    }


    /**
     * Stores the root server used by LoginC and sets the port string; only an empty root server is
     * rejected.
     */
    public int SetOptions(String rootServ){
        boolean bRet = true;
        m_strErrMsg = "";
        String szPort = "";
        String szProxy = "";

        // An empty root server returns INET_INPUTPARA_ERROR and leaves the stored value unchanged.
        if(rootServ.length()==0) bRet = false;
        if(!bRet) return  INET_INPUTPARA_ERROR;

        // szPort is empty here, so m_strPort becomes "443" when m_bHttps is true and "80"
        // otherwise; the value is not part of any request URL.
        m_strRootServer = rootServ;


        // 端口
        if(szPort.length()!=0)
            m_strPort = szPort;
        else
            m_strPort = (m_bHttps)?"443":"80";
        // 代理服务器


        if(szProxy.length()!=0)
            m_strProxyIP = szProxy;

        return INET_SUCCESS;
    }
    /**
     * Sets JVM-wide system properties, so the proxy applies to every HTTPS connection in the
     * process, not only this object.
     */
    public void SetProxy(String host, String port) {
        Properties p = System.getProperties();

        // Only the https.* properties are set, so requests made after testit switches to plain
        // HTTP do not use this proxy.
        p.put("https.proxyHost",host);
        p.put("https.proxyPort",port);
    }

    /**
     * A Validate value of "Y" asks DirectSettleOrder to settle the whole order.
     */
    public int SettleOrder(String szBillNo,String szRefNo){
        return ProcOrder(szBillNo, szRefNo, "", "Y");
    }
    /**
     * The part amount must be non-empty and parse to a non-zero number, or ProcOrder returns
     * INET_INPUTPARA_ERROR.
     */
    public int SettlePartOrder(String szBillNo,String szRefNo,String szPartAmount){
        return ProcOrder(szBillNo, szRefNo, szPartAmount, "P");
    }
    /***********************小帮助函数****************************************************************************************/
    private static String URLConnect(String szURL) throws Exception
    {
        // Reads the whole body with the default GET request and ReadByteStream; unlike
        // ContactServer, any exception reaches the caller.
        URL url = new URL(szURL);
        URLConnection conn = url.openConnection();
        String		szRet;

        conn.setUseCaches(false);
        conn.setDoInput(true);
        BufferedInputStream ins = new BufferedInputStream(conn.getInputStream());

        szRet = ReadByteStream(ins);
        ins.close();
        return szRet;
    }
    /**
     * Clears the cursor, then requests pages of 100 until one fails or m_bIsLastPage turns true,
     * appending each page to vct.
     */
    private int concatPages(String strCmd, String strData, int FailID, String strLoginErrMsg, StringBuffer vct){
        int nResult;
        PageReset();
        do {
            // For example, 250 records give three requests of 100, 100 and 50, and the loop ends
            // when the third reply sets m_bIsLastPage; the first failing page ends the loop with
            // its code while keeping earlier pages in vct.
            nResult = PageQuery(strCmd, strData, 100, FailID, strLoginErrMsg, vct);
        } while(nResult == INET_SUCCESS && !m_bIsLastPage);
        return nResult;
    }
    public void testit() { m_bHttps = false; }
}
