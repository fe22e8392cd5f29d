/*
 * Starts the Spring context with its scheduler posting to a MockWebServer that answers like the
 * Bot API, then reads what the scheduler sends, in order. The two ordered tests share that server
 * and context. The first reads one round of photos, sticker and deletion. The second drains the
 * rest and moves the scheduler's horarioTotal field to force the result notice. Because the server
 * numbers replies by arrival, message ids in the assertions follow request order.
 */
package com.zalratro.demo.bot;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest(properties = {"bot.token=TEST", "chat.id=42", "link=https://play.test/cadastro", "grupo=https://group.test/vip"})
@DirtiesContext
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TelegramBotSchedulerTest {
    static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");
    // Static so it exists before the DynamicPropertySource below reads its URL; both tests read
    // requests from it in turn.
    static final MockWebServer api = botApi(false);

    // Answers like the Bot API, numbering messages from 1; refuses the first request when asked to
    static MockWebServer botApi(boolean refuseFirst) {
        MockWebServer server = new MockWebServer();
        AtomicInteger ids = new AtomicInteger();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Counts every request, refused ones and deleteMessage included, so the first
                // sendPhoto gets id 1, which is why the first test expects deleteMessage with
                // message_id=1.
                int id = ids.incrementAndGet();
                if (refuseFirst && id == 1) {
                    return new MockResponse().setResponseCode(400)
                            .setBody("{\"ok\":false,\"error_code\":400,\"description\":\"Bad Request: chat not found\"}");
                }
                return new MockResponse().setBody("{\"ok\":true,\"result\":{\"message_id\":" + id
                        + ",\"date\":0,\"chat\":{\"id\":42,\"type\":\"group\"}}}");
            }
        });
        return server;
    }

    // Waits up to the given seconds for the next request in arrival order and fails if none comes
    // or if it names another method. Callers must therefore list methods in the order the bot
    // sends them; the TEST in the path comes from bot.token.
    static RecordedRequest take(MockWebServer server, String method, int seconds) throws InterruptedException {
        RecordedRequest request = server.takeRequest(seconds, TimeUnit.SECONDS);
        assertNotNull(request, method + " not sent");
        assertEquals("/botTEST/" + method, request.getPath());
        return request;
    }

    // Returns the first capture group of the first match, so the regex must capture the digits as
    // group 1; no match fails with the regex as message.
    static int number(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(matcher.find(), regex);
        return Integer.parseInt(matcher.group(1));
    }

    @DynamicPropertySource
    static void apiUrl(DynamicPropertyRegistry registry) {
        registry.add("bot.api-url", () -> api.url("/bot").toString());
    }

    @Autowired
    TelegramBotScheduler scheduler;

    @Test
    @Order(1)
    void roundPostsSearchingThenConfirmedEntryAndDeletesSearching() throws Exception {
        String searching = take(api, "sendPhoto", 10).getBody().readUtf8();
        LocalTime before = LocalTime.now();
        assertTrue(searching.contains("BUSCANDO BRECHAS") && searching.contains("img2.png"), searching);
        assertTrue(searching.contains("https://play.test/cadastro"), searching);

        String confirmed = take(api, "sendPhoto", 30).getBody().readUtf8();
        LocalTime after = LocalTime.now();
        assertTrue(confirmed.contains("ENTRADA CONFIRMADA") && confirmed.contains("img1.png"), confirmed);
        assertTrue(confirmed.contains("https://play.test/cadastro") && confirmed.contains("https://group.test/vip"), confirmed);
        Matcher validUntil = Pattern.compile("(\\d\\d:\\d\\d)").matcher(confirmed);
        assertTrue(validUntil.find());
        // Accepts 3 or 4 minutes past either timestamp, so a minute change between the two photos
        // doesn't fail the check. For example, before 10:59:50 and after 11:00:15 accept 11:02,
        // 11:03 and 11:04.
        assertTrue(List.of(before.plusMinutes(3), before.plusMinutes(4), after.plusMinutes(3), after.plusMinutes(4))
                .stream().map(HH_MM::format).toList().contains(validUntil.group(1)), confirmed);
        // Total plays must equal the Normal plus Turbo counts, e.g. Jogadas: *7* with 4X *Normal*
        // and 3X *Turbo*.
        assertEquals(number(confirmed, "Jogadas: \\*(\\d+)"),
                number(confirmed, "(\\d+)X \\*Normal\\*") + number(confirmed, "(\\d+)X \\*Turbo\\*"));

        assertTrue(take(api, "sendSticker", 5).getBody().readUtf8().contains("chat_id=42"));
        assertTrue(take(api, "deleteMessage", 5).getBody().readUtf8().contains("message_id=1"));
    }

    @Test
    @Order(2)
    void resultNoticeIsSentOnceAtValidUntilMinute() throws Exception {
        // Reads until five seconds pass with no request, so the next take sees only the notice.
        while (api.takeRequest(5, TimeUnit.SECONDS) != null) {
            // what is left of the round
        }
        // Sets the private field to the minute five seconds from now. Since HH:mm drops the
        // seconds, at 10:15:20 this is 10:15, the current minute, and at 10:15:57 it is 10:16.
        ReflectionTestUtils.setField(scheduler, "horarioTotal", HH_MM.format(LocalTime.now().plusSeconds(5)));

        String notice = take(api, "sendMessage", 10).getBody().readUtf8();
        assertTrue(notice.contains("FINALIZADO") && notice.contains("MarkdownV2"), notice);
        assertTrue(notice.contains("play.test") && notice.contains("group.test"), notice);
        // No further request within three seconds shows the notice was sent only once.
        assertNull(api.takeRequest(3, TimeUnit.SECONDS));
    }
}
