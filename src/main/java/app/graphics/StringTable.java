/*
 * Holds every user-facing text of the game in two parallel rows of 77 entries, row 0 English and
 * row 1 Russian, so one numeric id names the same message in both languages. loadStrings builds
 * the table and must run before any getString call, because until then the table is null.
 * getString reads GameState.language on each call to pick the row, so switching language needs no
 * reload. Many entries are format patterns with %d, %s or %.0f placeholders that callers fill in
 * before display. Entries that name an app store are chosen while loading, from App.isIos().
 */
package app.graphics;

import com.vellelia.game11.GameState;
import com.vellelia.game11.App;

public class StringTable {
    /**
     * Row index is the language, column index is the message id. It stays null until loadStrings
     * runs, so getString throws NullPointerException if it is called first.
     */
    private static String strings[][];

    /**
     * Fills both rows in full, and every index 0..76 is assigned in each, so no valid id returns
     * null in either language. Calling it again replaces the whole table with fresh arrays holding
     * the same texts.
     */
    public static void loadStrings() {
        // Two rows because GameState.language is used directly as the row index, with 0 for
        // English and 1 for Russian.
        strings = new String[2][];
        // The length 77 sets the valid id range 0..76. The Russian row uses the same length, so an
        // id valid in one language is valid in the other.
        strings[0] = new String[77];

        strings[0][0] = "TAP ANYWHERE TO SHOOT\n" +
                "SMASH COLORED BLOCKS";
        strings[0][1] = "TAP TO START";
        strings[0][2] = "TAP TO REVIVE\n" +
                "(Premium User)";
        strings[0][3] = "TAP TO REVIVE\n" +
                "(Your Daily Play Reward)";
        strings[0][4] = "TAP TO REVIVE\n" +
                "(The First Day Reward)";
        strings[0][5] = "Play the game every day to get\n" +
                "One Free Revive per Level";
        strings[0][6] = "SECOND CHANCE?\n" +
                "(FOR WATCH)\n";
        strings[0][7] = "TAP TO RESTART";
        // The %d takes the level number, so String.format with 5 gives "LEVEL 5 PASSED".
        strings[0][8] = "LEVEL %d PASSED";
        // This has no format specifier and ends in a space, so any value shown after it has to be
        // appended to the string, not passed to String.format.
        strings[0][9] = "YOUR PREVIOUS BEST : ";
        strings[0][10] = "YOUR NEW RECORD";
        // The %s takes a value already turned into text, so a score can be formatted by the caller
        // before it is inserted. Ids 52 to 55 repeat these four period suffixes as standalone
        // strings.
        strings[0][11] = "WORLDWIDE RECORD : %s\n" +
                "(TODAY)";
        strings[0][12] = "WORLDWIDE RECORD : %s\n" +
                "(THIS WEEK)";
        strings[0][13] = "WORLDWIDE RECORD : %s\n" +
                "(THIS MONTH)";
        strings[0][14] = "WORLDWIDE RECORD : %s\n" +
                "(ALL-TIME)";
        strings[0][15] = "Privacy Policy";

        strings[0][16] = "INFO";
        strings[0][17] = "Design and programming by :\n" +
                "Alex Brown.\n" +
                "\nPowered by: libGDX\n" +
                "\nBluefin Works is a small\n" +
                "one man company founded and run\n" +
                "by Alex Brown.";
        strings[0][18] = "(Tap to continue)";

        strings[0][19] = "PREMIUM";
        strings[0][20] = "Buy PREMIUM to remove\n" +
                "all banner ads and interstitial ads.\n" +
                "\nRewarded ads to second chance revive\n" +
                "still stay, but You get\n" +
                "ONE ADDITIONAL EXTRA REVIVE\n" +
                "per every level for FREE!";
        strings[0][21] = "BUY NOW";
        strings[0][22] = "Maybe later";
        strings[0][23] = "I just released a NEW fun game!\n" +
                "Tap to learn more";
        strings[0][24] = "Hey look! Here's another fun game";
        strings[0][25] = "Yes, let's try it";
        strings[0][26] = "Do You like\n" +
                "this game?";
        strings[0][27] = "Yes, I Like It";
        strings[0][28] = "Don't Like";
        strings[0][29] = "Rate It";
        strings[0][30] = "I will do it later";

        // The platform is checked only here, at load time, so the store named in id 31 is fixed
        // for the rest of the run.
        if (!App.isIos()) {
            // The square-bracket tags are libGDX color markup: text between [#FFFF00] and [] is
            // drawn yellow when the font has markup enabled, and [] restores the previous color.
            // Without markup enabled, the tags would show up as literal text.
            strings[0][31] = "If you like the game, [#FFFF00]please[]\n" +
                    "take a moment\n" +
                    "to rate it in Google Play.\n\n" +
                    "Your  [#FFFF00]'5 Stars'[] and [#FFFF00]short review[]\n" +
                    "will really help me.\n" +
                    "Thank You!";
        } else {
            strings[0][31] = "If you like the game, [#FFFF00]please[]\n" +
                    "take a moment\n" +
                    "to rate it in AppStore.\n\n" +
                    "Your  [#FFFF00]'5 Stars'[] and [#FFFF00]short review[]\n" +
                    "will really help me.\n" +
                    "Thank You!";
        }

        strings[0][32] = "To place your Best Scores in\n" +
                "Worldwide High Scores Table\n"+
                "and show it to all other players\n"+
                "you have to\n"+
                "sign-in to Google Play Games\n";
        strings[0][33] = "Sign-in to Google Play Games";
        // The doubled %% is how String.format prints a literal percent sign, so 40 gives "40%
        // COMPLETED".
        strings[0][34] = "%d%% COMPLETED";

        strings[0][35] = "SKINS";
        strings[0][36] = "BACK";
        strings[0][37] = "OK";

        // Ids 38/39 and 44/45 hold the same English text. The Russian row gives each pair a
        // different noun ending, so the table keeps both pairs for the caller to pick between.
        strings[0][38] = "Play The Game %d days";
        strings[0][39] = "Play The Game %d days a row";
        strings[0][44] = "Play The Game %d days";
        strings[0][45] = "Play The Game %d days a row";
        strings[0][40] = "Pass %d levels";
        strings[0][41] = "Play %d games";
        strings[0][42] = "Score %d points";
        strings[0][43] = "Complete %d levels a row";

        strings[0][46] = "Loading...";

        strings[0][47] = "Special Offer! Regular Price : ";
        // The %s receives the price as text, so any currency formatting has to happen before the
        // call.
        strings[0][48] = "GET IT RIGHT NOW (%s)";

        strings[0][49] = "Your daily rank";
        strings[0][50] = "Rank";
        strings[0][51] = "TOP10";
        strings[0][52] = "(TODAY)";
        strings[0][53] = "(THIS WEEK)";
        strings[0][54] = "(THIS MONTH)";
        strings[0][55] = "(ALL-TIME)";
        strings[0][56] = "Rank in the Top3 at the end of the day and get Reward!";
        strings[0][57] = "Rank#";
        strings[0][58] = "Player";
        strings[0][59] = "Scores";
        strings[0][60] = "Change Your Name";
        strings[0][61] = "Enter Your Name";

        strings[0][62] = "More Games by Bluefin Works";

        strings[0][63] = "TAP TO REVIVE\n" +
                "(Special Gift)";

        strings[0][64] = "Level %d\nCOMPLETED!";
        strings[0][65] = "FAILED";
        strings[0][66] = "TOUCH TO NEXT";
        strings[0][67] = "Done.";
        strings[0][68] = "New character : Opened!";
        strings[0][69] = "Open a new character";
        // %.0f rounds a floating value to no decimals, so 37.6 gives "Completed: 38%".
        strings[0][70] = "Completed: %.0f%%";

        strings[0][71] = "Please wait...";
        strings[0][72] = "Get +%d";



        strings[0][73] = "Video not ready yet :-(";
        // Each field is zero-padded to two digits, so 1, 5 and 9 give "01:05:09". The pattern is
        // the same in both rows, so this output does not depend on language.
        strings[0][74] = "%02d:%02d:%02d";
        strings[0][75] = "Unlock for %d";
        // It takes two ints in order, so 3 and 10 give "Unlock 3/10".
        strings[0][76] = "Unlock %d/%d";


///////////// RUSSIAN

        strings[1] = new String[77];


        // Row 1 mirrors row 0 index for index, so any Russian text placed under a different id
        // than its English counterpart would show the wrong message when the language is switched.
        strings[1][0] = "КОСНИСЬ ЭКРАНА ЧТОБЫ ВЫСТРЕЛИТЬ\n" +
                "РАЗБЕЙ ВСЕ ЦВЕТНЫЕ БЛОКИ.";
        strings[1][1] = "НАЖМИ ДЛЯ НАЧАЛА ИГРЫ";
        strings[1][2] = "ЕЩЕ ОДНА ПОПЫТКА\n(ЗА ПРЕМИУМ)";
        strings[1][3] = "ЕЩЕ ОДНА ПОПЫТКА\n(ЗА ИГРУ КАЖДЫЙ ДЕНЬ)";
        strings[1][4] = "ЕЩЕ ОДНА ПОПЫТКА\n(ПРИЗ ПЕРВОГО ДНЯ)";



        strings[1][5] = "Играй каждый день и получишь награду\n" +
                "Бесплатную попытку на каждый уровень!";

        strings[1][6] = "ВТОРОЙ ШАНС?\n(ЗА ПРОСМОТР)\n";
        strings[1][7] = "НАЖМИ ДЛЯ РЕСТАРТА";
        strings[1][8] = "УРОВЕНЬ %d ПРОЙДЕН";
        strings[1][9] = "ТВОЙ ПОСЛЕДНИЙ РЕКОРД : ";
        strings[1][10] = "ТВОЙ НОВЫЙ РЕКОРД";
        strings[1][11] = "МИРОВОЙ РЕКОРД : %s\n(за сегодня)";
        strings[1][12] = "МИРОВОЙ РЕКОРД : %s\n(за неделю)";
        strings[1][13] = "МИРОВОЙ РЕКОРД : %s\n(за месяц)";
        strings[1][14] = "МИРОВОЙ РЕКОРД : %s\n(за все время)";
        strings[1][15] = "Политика Конфиденциальности";

        strings[1][16] = "ИНФО";

        strings[1][17] = "Дизайн и программирование :\n" +
                " Alex Brown.\n" +
                "\nС применением: libGDX\n" +
                "\nBluefin Works это торговая марка,\n" +
                "под которой я -\n" +
                "Alex Brown\n" +
                "выпускаю свои игры.";
        strings[1][18] = "(Коснись экрана для продолжения)";

        strings[1][19] = "ПРЕМИУМ";
        strings[1][20] = "Купи ПРЕМИУМ, чтобы убрать\n" +
                "баннеры и межстраничную\n" +
                "полноэкранную рекламу.\n" +
                "\nРеклама для получения второго шанса\n" +
                "останется, но Вы получите\n" +
                " ОДНУ ДОПОЛНИТЕЛЬНУЮ, БЕСПЛАТНУЮ\n" +
                "возможность возобновить игру\n" +
                "на каждом уровне.";
        strings[1][21] = "КУПИТЬ СЕЙЧАС";
        strings[1][22] = "Может в другой раз";
        strings[1][23] = "Я выпустил Новую Игру!" +
                " Попробуешь?";
        strings[1][24] = "А вот еще одна моя игра!" +
                " Попробуешь?";
        strings[1][25] = "Да, давай посмотрим";
        strings[1][26] = "Вам нравится\n" +
                "эта Игра?";
        strings[1][27] = "Да, нравится";
        strings[1][28] = "Нет";
        strings[1][29] = "Оценить Сейчас";
        strings[1][30] = "Сделаю это позже";

        // The same platform check as for the English row, so both languages name the same store.
        if (!App.isIos()) {
            strings[1][31] = "Если игра вам нравится,\n" +
                    "то, [#FFFF00]пожалуйста[],\n" +
                    "найдите пару секунд,\n" +
                    "чтобы оценить ее\n" +
                    "в Google Play Маркете.\n\n" +
                    "Ваши  [#FFFF00]'5 Звезд'[] и [#FFFF00]короткий отзыв[]\n" +
                    "очень помогут мне.\n" +
                    "Спасибо!";
        } else {
            strings[1][31] = "Если игра вам нравится,\n" +
                    "то, [#FFFF00]пожалуйста[],\n" +
                    "найдите пару секунд,\n" +
                    "чтобы оценить ее\n" +
                    "в AppStore.\n\n" +
                    "Ваши  [#FFFF00]'5 Звезд'[] и [#FFFF00]короткий отзыв[]\n" +
                    "очень помогут мне.\n" +
                    "Спасибо!";
        }

        strings[1][32] = "Для записи своих результатов в\n" +
                "Глобальную Таблицу Рекордов\n" +
                "необходимо войти\n" +
                "в Google Play Games";

        strings[1][33] = "Войти в Google Play Games";
        strings[1][34] = "ПРОЙДЕНО %d%%";

        strings[1][35] = "СКИНЫ";
        strings[1][36] = "Назад";
        strings[1][37] = "Ok";

        strings[1][38] = "Играй в эту игру %d дней";
        strings[1][39] = "Играй в эту игру %d дней подряд";

        // These differ from ids 38 and 39 only in the noun ending used after some counts, so the
        // caller can choose the grammatically fitting form by id.
        strings[1][44] = "Играй в эту игру %d дня";
        strings[1][45] = "Играй в эту игру %d дня подряд";

        strings[1][40] = "Пройди %d уровней";
        strings[1][41] = "Играй в игру %d раз";
        strings[1][42] = "Набери %d очков";
        strings[1][43] = "Пройди %d уровней подряд без неудач";

        strings[1][46] = "Загрузка...";

        strings[1][47] = "Скидка!!! Обычная цена : ";
        strings[1][48] = "ХОЧУ СЕЙЧАС (%s)";
        strings[1][49] = "Ваш ежедневный ранг";
        strings[1][50] = "Ранг";
        strings[1][51] = "Топ10";
        strings[1][52] = "(за сегодня)";
        strings[1][53] = "(за неделю)";
        strings[1][54] = "(за месяц)";
        strings[1][55] = "(за все время)";
        strings[1][56] = "Попади в Топ3 по итогам суток и получи Бонус!";
        strings[1][57] = "Ранг#";
        strings[1][58] = "Игрок";
        strings[1][59] = "Очки";
        strings[1][60] = "Изменить имя";
        strings[1][61] = "Введите Ваше Имя";

        strings[1][62] = "Мои другие игры";

        strings[1][63] = "ЕЩЕ ОДНА ПОПЫТКА\n" +
                "(ПОДАРОК)";

        strings[1][64] = "Уровень %d\nПРОЙДЕН!";
        strings[1][65] = "Упс...";

        strings[1][66] = "Коснись экрана для продолжения";
        strings[1][67] = "Выполнено.";
        strings[1][68] = "Новый персонаж : Открыт!";
        strings[1][69] = "Открой нового персонажа";
        strings[1][70] = "Выполнено: %.0f%%";

        strings[1][71] = "Секундочку...";
        strings[1][72] = "Получи +%d";

        strings[1][73] = "Видео не готово :(";
        strings[1][74] = "%02d:%02d:%02d";

        strings[1][75] = "Открой за %d";
        strings[1][76] = "Открыть %d/%d";
    }

    /**
     * Returns the text for id in the language row chosen by GameState.language. language must be 0
     * or 1, and id must be in 0..76. Anything else throws ArrayIndexOutOfBoundsException.
     */
    public static String getString(int id) {
        // The language is read on every call, not cached, so a change to GameState.language
        // applies to the very next lookup.
        return strings[GameState.language][id];
    }


}
