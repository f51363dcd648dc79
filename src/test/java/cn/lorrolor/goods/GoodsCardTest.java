package cn.lorrolor.goods;

import cn.lorrolor.ChatWindowFixture;
import cn.lorrolor.newchatwindow.adapter.itemview.NSystemMsgView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * J25: the host opens the chat about a product (startChat's goodsId); the window shows the product
 * the site holds and the agent request names it.
 */
@RunWith(RobolectricTestRunner.class)
public class GoodsCardTest {

    @Rule
    public final ChatWindowFixture f = new ChatWindowFixture();

    @Test
    public void theProductShowsInTheWindowAndTheAgentRequestCarriesItsId() throws Exception {
        f.server.putGoods(ChatWindowFixture.SITE, "g7", new JSONObject().put("name", "Tea pot")
                .put("price", "12.50").put("url", "http://shop.example.test/g7"));
        int since = f.server.receivedCount();
        f.open("g7");

        JSONObject request = f.server.awaitReceived("im:3003", since, 20000);
        assertEquals("g7", request.getJSONObject("detail").getJSONObject("body").getJSONObject("fromuser")
                .getJSONObject("startpage").getString("prid"));
        f.until("the goods card", new Callable<Boolean>() {
            public Boolean call() {
                return goodsText() != null;
            }
        });
        assertEquals("Tea pot\n价格：12.50\nhttp://shop.example.test/g7", goodsText());
    }

    private String goodsText() {
        for (NSystemMsgView row : f.rows(NSystemMsgView.class)) {
            String text = row.tvSystem.getText().toString();
            if (text.startsWith("Tea pot")) {
                return text;
            }
        }
        return null;
    }
}
