/*
 * Exercises the message channel between the app and its home page through the Phone harness. Each
 * test opens a Phone for an account, posts JSON requests that carry an id and an op, and checks
 * the reply with that id or its error code. The tests cover which page and port may talk, what
 * binding to an account scope unlocks, and how an invite link from an intent is checked, stored
 * and used for signup.
 */
package hk.brinotix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import hk.brinotix.stubs.SiteServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
  /**
   * Keeps only messages that begin with an id field, so pushed events, which begin with an event
   * field, are not counted as replies.
   */
  static java.util.List<String> replies(RoboWebMessagePort port) {
    return port.getReceivedMessages().stream().filter(m -> m.startsWith("{\"id\"")).collect(java.util.stream.Collectors.toList());
  }

  @Test public void trustedHomeGetsPortAndReplies() throws Exception {
    Phone phone = new Phone("ada").open();
    // A home page that is not yet bound can already ask for the permission state, and the reply
    // echoes id 7.
    assertEquals("{\"id\":7,\"value\":\"prompt\"}", phone.call(7, "permission", "{}").toString());
  }

  @Test public void channelTrustAndGeneration() throws Exception {
    Phone phone = new Phone("ada").open();
    RoboWebMessagePort first = phone.page;
    // Binds on the first port; the reload below then replaces it with a second port.
    phone.post("{\"id\":1,\"op\":\"bind\",\"data\":{\"scope\":\"" + SiteServer.scope("ada") + "\"}}");
    phone.load();
    RoboWebMessagePort second = phone.page;
    phone.pass(500);
    // The replaced port gets no reply, not even for the bind sent before the reload.
    assertTrue(replies(first).isEmpty());
    // A request sent through the replaced port must stay unanswered.
    first.postMessage(new android.webkit.WebMessage("{\"id\":2,\"op\":\"permission\"}"));
    // A request padded with 100,000 characters goes to the current port and must also get no
    // reply.
    phone.post("{\"id\":3,\"op\":\"permission\",\"pad\":\"" + "x".repeat(100_000) + "\"}");
    phone.pass(200);
    assertTrue(replies(first).isEmpty());
    assertTrue(replies(second).isEmpty());
    // Loading a page other than the home address and reloading it must not create another port.
    phone.web.loadUrl(BuildInfo.HOME + "account");
    int ports = shadowOf(phone.web).getCreatedPorts().size();
    phone.load();
    assertEquals(ports, shadowOf(phone.web).getCreatedPorts().size());
  }

  @Test public void bindAcceptsOnlyTheExpectedScope() throws Exception {
    Phone phone = new Phone("ada").open();
    // Before binding, an account-scoped op fails with the account error.
    assertEquals("account", phone.call(1, "snapshot", "{}").getString("error"));
    assertEquals(true, phone.call(2, "bind", "{\"scope\":\"" + SiteServer.scope("ada") + "\"}").get("value"));
    assertEquals(false, phone.call(3, "snapshot", "{}").getJSONObject("value").get("active"));
    // A bind for a different scope is refused and also drops the existing binding, so the next
    // snapshot fails again.
    assertEquals("account", phone.call(4, "bind", "{\"scope\":\"draft-bob\"}").getString("error"));
    assertEquals("account", phone.call(5, "snapshot", "{}").getString("error"));
    // Sent without waiting, so the unbind below meets a bind with id 6 that is still pending.
    phone.post("{\"id\":6,\"op\":\"bind\",\"data\":{\"scope\":\"" + SiteServer.scope("ada") + "\"}}");
    assertEquals(true, phone.call(7, "unbind", "{}").get("value"));
    assertEquals("account", phone.call(6, "bind", "{}").getString("error"));
    // A Phone with no account cannot bind, even with a valid scope.
    Phone stranger = new Phone(null).open();
    assertEquals("account", stranger.call(1, "bind", "{\"scope\":\"" + SiteServer.scope("ada") + "\"}").getString("error"));
  }

  @Test public void inviteTicketIsStoredAndSignupReachesSite() throws Exception {
    Phone phone = new Phone("ada").open();
    String ticket = "0123456789ABCDEF0123";
    // Each link breaks one rule: lower-case letters, a query, one extra character, or a host other
    // than register. None of them may store an invite.
    for (String bad : new String[] { "gsjinvite://register/0123456789abcdef0123",
        "gsjinvite://register/" + ticket + "?x=1", "gsjinvite://register/" + ticket + "0",
        "gsjinvite://other/" + ticket })
      phone.launch.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(bad)));
    assertEquals("", phone.call(1, "installInvite", "{}").get("value"));
    phone.launch.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gsjinvite://register/" + ticket)));
    phone.pass(50);
    assertTrue(phone.messages().contains("{\"event\":{\"type\":\"installInvite\"}}"));
    assertEquals(ticket, phone.call(2, "installInvite", "{}").get("value"));
    JSONObject sent = phone.call(3, "requestInvitedSignup",
        "{\"ticket\":\"" + ticket + "\",\"email\":\" ada@example.org \"}");
    // The email comes back with its surrounding spaces trimmed.
    assertEquals("ada@example.org", sent.getJSONObject("value").getString("email"));
    assertEquals("invalid", phone.call(4, "requestInvitedSignup",
        "{\"ticket\":\"" + ticket + "\",\"email\":\"ada\"}").getString("error"));
    // Counting site requests shows that a short ticket is refused before anything is sent.
    int asked = phone.site.requests.size();
    assertEquals("invalid", phone.call(5, "requestInvitedSignup",
        "{\"ticket\":\"0123\",\"email\":\"ada@example.org\"}").getString("error"));
    assertEquals(asked, phone.site.requests.size());
    assertEquals(true, phone.call(6, "clearInstallInvite", "{}").get("value"));
    assertEquals("", phone.call(7, "installInvite", "{}").get("value"));
  }
}
