package com.zalratro.demo.bot;

import com.pengrad.telegrambot.TelegramBot;
import com.pengrad.telegrambot.model.Message;
import com.pengrad.telegrambot.model.request.InlineKeyboardButton;
import com.pengrad.telegrambot.model.request.InlineKeyboardMarkup;
import com.pengrad.telegrambot.model.request.ParseMode;
import com.pengrad.telegrambot.request.DeleteMessage;
import com.pengrad.telegrambot.request.SendMessage;
import com.pengrad.telegrambot.request.SendPhoto;
import com.pengrad.telegrambot.request.SendSticker;
import com.pengrad.telegrambot.response.SendResponse;

import java.io.File;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
class TelegramBotScheduler {
    @Value("${bot.token}")
    private String TOKEN;

    @Value("${chat.id}")
    private String CHAT_ID;

    @Value("${link}")
    private String link;

    @Value("${grupo}")
    private String grupo;

    @Value("${img1}")
    private String img1;

    @Value("${img2}")
    private String img2;

    @Value("${bot.api-url}")
    private String apiUrl;

    private boolean sinalEnviado = false;

    private final SecureRandom secureRandom = new SecureRandom();
    // Intervalo para gerar o atraso em milissegundos

    private static final int min = 420000; // 7 minutos em milissegundos
    private static final int max = min + 1;

    private LocalTime HORARIOUNICO = gerarHorarioUnico();
    private String horarioTotal = HORARIOUNICO.format(DateTimeFormatter.ofPattern("HH:mm"));

    private final Set<Integer> messageIds = new LinkedHashSet<>();

    @Scheduled(fixedDelayString = "#{T(com.zalratro.demo.bot.TelegramBotScheduler).generateDelay()}") 
    
    public void enviarMensagemHorariosJogos() { // Adicione uma mensagem customizada ou sticker antes do sinal!

        int messageId = enviarMensagemDeValidandoEntrada(); //Chama Validando Entrada
        if (messageId != -1) { // Checagem se deu certo a opção validando entrada
            messageIds.add(messageId); // Add a mensagem Id
        }

        try {
            Thread.sleep(20000); 
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        sinalEnviado = false; // volta o estado para não ser enviado ainda
        HORARIOUNICO = gerarHorarioUnico();
        horarioTotal = HORARIOUNICO.format(DateTimeFormatter.ofPattern("HH:mm"));
        String mensagem = gerarMensagemComHorariosUnicos();
        enviarMensagem(mensagem); 

        // E adicionar a id para posteriormente apagar as mesmas
        if (messageId != -1) { // Check se está OK!
            messageIds.add(messageId); // Adicionar o message ID a lista para ser apagada.
        }

    }

    public static String generateDelay() {
        // Gera um número aleatório entre min e max milissegundos
        int delay = min + (int) (Math.random() * (max - min + 1));
        return String.valueOf(delay);
    }

    private String gerarMensagemComHorariosUnicos() {
        int min= 5 ; //Gerando Nº aleatorio
        int max= 15; //gerando Nº aleatorio

        int randomNumT = secureRandom.nextInt(max-min +1 ) +min; // Gera um número aleatório entre min e max
        int randomNum = secureRandom.nextInt(max-min +1) +min; // Gera um número aleatório entre min e max


        return "\n\n" +
        " \u2705* ENTRADA CONFIRMADA *\u2705 \n\n"+
        "\ud83d\udc2f* Fortune Tiger *\ud83d\udc2f\n" +
        "\ud83d\udd25* N\u00ba de Jogadas: *"+(randomNum + randomNumT -1) +"\n"+
        "\u23f0* V\u00e1lido at\u00e9: *"+ horarioTotal+"\n\n"+
        "\u2705 "+randomNum+ "X *Normal*\n" +
        "\ud83d\udd04 *Alternando* \n" +
        "\u26a1\ufe0f "+(randomNumT -1) + "X *Turbo*\n\n" +
        "\ud83d\udca1 Dica: Alterne os giros entre "+
        "normal e turbo, e se vier um Grande Ganho, PARE, e espere a pr\u00f3xima brecha! \n\n" +
        "\ud83c\udfae Os Sinais S\u00f3 Funcionam Nessa Casa Aqui \ud83d\udc47";
    }

    private LocalTime gerarHorarioUnico() {

        // Gere um número aleatório entre min e max para os minutos
        int min = 3;
        int max = 4;
        int randomNum = secureRandom.nextInt( max - min + 1) + min; // randomNum vai de 3 a 4

        // Adiciona o número de minutos ao horário
        LocalDateTime horarioAtual = LocalDateTime.now().plusMinutes(randomNum);
        return LocalTime.parse(horarioAtual.format(DateTimeFormatter.ofPattern("HH:mm")));
    }

    // Envia a mensagem de horário finalizado uma única vez quando o horário atual
    // atinge horarioTotal
    @Scheduled(fixedRate = 1000)
    private void SinalFinalizado() {

        LocalTime horarioAtual = LocalTime.now();
        String horarioFormatado = horarioAtual.format(DateTimeFormatter.ofPattern("HH:mm"));

        if (horarioFormatado.equalsIgnoreCase(horarioTotal)) {
            if (!sinalEnviado) {
                TelegramBot bot = new TelegramBot.Builder(TOKEN).apiUrl(apiUrl).build();

                // Botão inline para a mensagem de vitória
                InlineKeyboardMarkup inlineKeyboard = new InlineKeyboardMarkup(
                        new InlineKeyboardButton[] {
                                new InlineKeyboardButton("\ud83d\udd25 JOGAR AGORA \ud83d\udd25 ").url(link)
                        },
                        new InlineKeyboardButton[] {
                                new InlineKeyboardButton("\ud83d\udc8e GRUPO SUPORTE \ud83d\udc8e ").url(grupo)
                        });

                SendMessage request = new SendMessage(
                        CHAT_ID,
                        "\ud83d\udea8*HOR\u00c1RIO FINALIZADO*\ud83d\udea8\n" +
                                " \ud83e\udd11\ud83e\udd11\ud83e\udd11 *VIT\u00d3RIA* \ud83e\udd11\ud83e\udd11\ud83e\udd11\n\n" +
                                "\ud83d\udcb8 *Recolha seu lucro e fique atento a pr\u00f3xima oportunidade*\n\n"+
                                "\ud83c\udfb0\ud83d\udd0e* BUSCANDO NOVAS BRECHAS* \n\n")
                        .parseMode(ParseMode.MarkdownV2)
                        .replyMarkup(inlineKeyboard);
                bot.execute(request);

                sinalEnviado = true;
            }
        }

    }

    private int enviarMensagemDeValidandoEntrada() {
        TelegramBot bot = new TelegramBot.Builder(TOKEN).apiUrl(apiUrl).build();

        String mensagem = "\ud83d\udea8*BUSCANDO BRECHAS!*\ud83d\udea8\n" +
                          "\ud83d\udd0d*Buscando oportunidades...* \n\n"+
                          "\u26a0\ufe0f*AGUARDE A CONFIRMA\u00c7\u00c3O!*";

        // Botão inline para a mensagem
        InlineKeyboardMarkup inlineKeyboard = new InlineKeyboardMarkup(
                new InlineKeyboardButton[] {
                        new InlineKeyboardButton("\ud83c\udf81 CADASTRE-SE \ud83c\udf81").url(link)
                });

        // Criar a requisição para enviar a foto com o botão inline
        SendPhoto sendPhoto = new SendPhoto(CHAT_ID, new File(img2))
                .caption(mensagem) // Caption da foto
                .parseMode(ParseMode.Markdown) // Definir o parse mode para Markdown
                .replyMarkup(inlineKeyboard); // Adicionar o botão inline

        // Enviar a mensagem e capturar a resposta
        SendResponse response = bot.execute(sendPhoto);
        Message responseMessage = response.message(); 

        
        return (responseMessage != null) ? responseMessage.messageId() : -1; 
    }

    private void enviarMensagem(String texto) {
        TelegramBot bot = new TelegramBot.Builder(TOKEN).apiUrl(apiUrl).build();

        String stickerId = "CAACAgIAAx0CeDUsQAADLWWm2KwBpaYVhy4NCGHGhRABRD5KAAK0CgACdSlQSyFKMx7Tib3rNAQ"; //Add a id do sticker do seu bot pra poder enviar ele aqui
        SendSticker sendSticker = new SendSticker(CHAT_ID, stickerId);

        // Botão inline
        InlineKeyboardMarkup inlineKeyboard = new InlineKeyboardMarkup(
                new InlineKeyboardButton[] {
                        new InlineKeyboardButton("\ud83d\udd25 JOGAR AGORA \ud83d\udd25").url(link)
                },
                new InlineKeyboardButton[] {
                        new InlineKeyboardButton("\ud83d\udc8e GRUPO SINAIS VIP \ud83d\udc8e ").url(grupo)
                });

        // Criar a requisição para enviar a foto com o botão inline
        SendPhoto sendPhoto = new SendPhoto(CHAT_ID, new File(img1))
                .caption(texto) // Caption da foto
                .parseMode(ParseMode.Markdown) // Definir o parse mode para Markdown
                .replyMarkup(inlineKeyboard);

        // Enviar a mensagem com o botão inline no chat
        bot.execute(sendPhoto);
        bot.execute(sendSticker);

        agendarApagarMensagens();
    }

    private void agendarApagarMensagens() {
        // Cria um Timer para agendar a função de apagar as mensagens
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                apagarMensagens(); // Chama a função de apagar as mensagens enviadas após 2 segundos
                timer.cancel(); // Encerra a thread do Timer
            }
        }, 2000); // 2000 milissegundos = 2 segundos
    }

    private void apagarMensagens() {

        TelegramBot bot = new TelegramBot.Builder(TOKEN).apiUrl(apiUrl).build();
        for (Integer messageId : messageIds) {
            DeleteMessage deleteRequest = new DeleteMessage(CHAT_ID, messageId);
            bot.execute(deleteRequest);
        }
        messageIds.clear(); // Limpa a lista de mensagens após ter apagado
    }
}
