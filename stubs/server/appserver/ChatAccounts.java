// Part of the app-server stand-in (stubs/server): creates a user's chat account on the XMPP server
// (prosody, see stubs/prosody) by in-band registration with Smack when the user signs up. An account
// left by an earlier server run under the same id gets the new password through prosodyctl.
// System properties: xmpp.address (default 127.0.0.1), xmpp.port (5222), xmpp.domain (chat.example),
// prosody.config (default stubs/prosody/prosody.cfg.lua).
package appserver;

import java.net.InetAddress;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.parts.Localpart;

final class ChatAccounts
{
    private ChatAccounts()
    {
    }

    /** Registers localpart@domain with the password; false (and a log line) when it cannot. */
    static boolean create(String localpart, String password)
    {
        XMPPTCPConnection conn = null;
        try {
            XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain(System.getProperty("xmpp.domain", "chat.example"))
                    .setHostAddress(InetAddress.getByName(System.getProperty("xmpp.address", "127.0.0.1")))
                    .setPort(Integer.parseInt(System.getProperty("xmpp.port", "5222")))
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                    .setConnectTimeout(3000)
                    .build();
            conn = new XMPPTCPConnection(config);
            conn.setReplyTimeout(5000);
            conn.connect();
            AccountManager accountManager = AccountManager.getInstance(conn);
            accountManager.sensitiveOperationOverInsecureConnection(true);
            accountManager.createAccount(Localpart.from(localpart), password);
            AppServer.log("chat account " + localpart + " created");
            return true;
        } catch (XMPPException.XMPPErrorException e) {
            if (e.getStanzaError().getCondition() == StanzaError.Condition.conflict) {
                return reset(localpart, password);
            }
            AppServer.log("chat account " + localpart + " not created: " + e);
            return false;
        } catch (Exception e) {
            AppServer.log("chat account " + localpart + " not created: " + e);
            return false;
        } finally {
            if (conn != null && conn.isConnected()) {
                conn.disconnect();
            }
        }
    }

    /** Sets the password of an existing account with prosodyctl. */
    private static boolean reset(String localpart, String password)
    {
        try {
            Process process = new ProcessBuilder("prosodyctl", "--config",
                    System.getProperty("prosody.config", "stubs/prosody/prosody.cfg.lua"), "register",
                    localpart, System.getProperty("xmpp.domain", "chat.example"), password)
                    .redirectErrorStream(true).start();
            boolean done = process.waitFor() == 0;
            AppServer.log("chat account " + localpart + (done ? " reset" : " not reset"));
            return done;
        } catch (Exception e) {
            AppServer.log("chat account " + localpart + " not reset: " + e);
            return false;
        }
    }
}
