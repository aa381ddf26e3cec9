package etd.quickapplet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sheff.rjd.utils.Base64;

/**
 * Adds, removes and detects the base64-gzip content header, and does base64 coding and file input
 * and output for forms.
 */
public class AppletHelper {

    private static Log logger = LogFactory.getLog(AppletHelper.class);
    /**
     * Константы
     */
    private static final String GZIP_HEADER = "application/vnd.xfdl;content-encoding=\"base64-gzip\"\n";
    private static final String ENCODING = "UTF-8";
    /**
     * Every header offset below depends on this length; GZIP_BYTES holds the same header as bytes.
     */
    private static final int HEADER_LENGHT = GZIP_HEADER.length();
    private static final byte[] GZIP_BYTES = GZIP_HEADER.getBytes(StandardCharsets.UTF_8);

    /**
     * Функция определения типа формы
     *
     * @param form - форма
     * @return gzip или нет
     */
    public static boolean izGZip(String form) {
        logger.debug("Checking form format...");
        // Matches the header anywhere in the string, not only at its start.
        if (form.contains(GZIP_HEADER)) {
            logger.debug("Form in BASE64 GZIP");
            return true;
        }
        logger.debug("From in XML");
        return false;
    }

    public static boolean izGZip(byte[] form) {
        logger.debug("Checking form format...");
        // Throws if the form is shorter than the header, so inputs must be at least HEADER_LENGHT
        // bytes.
        byte[] temp = new byte[HEADER_LENGHT];
        System.arraycopy(form, 0, temp, 0, HEADER_LENGHT);
        if (Arrays.equals(temp, GZIP_BYTES)) {
            logger.debug("Form in BASE64 GZIP");
            return true;
        }
        logger.debug("From in XML");
        return false;
    }

    /**
     * Функция удаления заголовка
     *
     * @param form - принимает форму в виде байтов
     * @return возращает форму в виде байтов без заголовка
     */
    private static byte[] deleteGZipHeader(byte[] form) {
        logger.debug("Delete GZip header...");
        // Assumes the header is at the start without checking; a shorter input gives a negative
        // array size and throws.
        byte[] bytes = new byte[form.length - HEADER_LENGHT];
        System.arraycopy(form, HEADER_LENGHT, bytes, 0, bytes.length);
        logger.debug("Done");
        return bytes;
    }

    /**
     * Функция удаления гизип заголовка
     *
     * @param form - принимает форму в виде строки
     * @return возращает обрезанную форму без заголовка
     */
    public static String deleteGZipHeader(String form) {
        logger.debug("Delete GZip header...");
        // Cuts the first HEADER_LENGHT characters whatever they are, so callers must check izGZip
        // first.
        String str = form.substring(HEADER_LENGHT, form.length());
        logger.debug("Done");
        return str;
    }

    /**
     * Функция раскодирования формы из BASE64
     *
     * @param form - форма в бинарном виде в формате BASE64
     * @return раскодированная форма в бинарном виде
     * @throws UnsupportedEncodingException
     */
    private static byte[] decodeGzip(byte[] form) throws UnsupportedEncodingException {
        logger.debug("Decode from BASE64 ZGip...");
        // Bytes are read as UTF-8 text before decoding.
        byte[] decoded = Base64.decode(new String(form, ENCODING), Base64.GZIP);
        logger.debug("Done");
        return decoded;
    }

    /**
     * Функция раскодирования формы из BASE64
     *
     * @param form - форма в текстовом виде в формате BASE64
     * @return раскодированная форма в текстовом виде
     * @throws UnsupportedEncodingException
     */
    private static String decodeGzip(String form) throws UnsupportedEncodingException {
        logger.debug("Decode from BASE64 ZGip...");
        byte[] decoded = Base64.decode(form, Base64.GZIP);
        logger.debug("Done");
        return new String(decoded, ENCODING);
    }

    /**
     * Публичная функция приготовления формы из архива
     *
     * @param form - форма в виде бинарного массива из архива в формате base64
     * @return раскодированная форма в бинарном виде
     * @throws UnsupportedEncodingException
     */
    public static byte[] decodeFromArchive(byte[] form) throws UnsupportedEncodingException {
        // Order matters: the header is plain text and must be removed before base64 decoding.
        return decodeGzip(deleteGZipHeader(form));
    }

    /**
     * Публичная функция приготовления формы из архива
     *
     * @param form - форма в виде текста из архива в формате base64
     * @return раскодированная форма в виде текста
     * @throws UnsupportedEncodingException
     */
    public static String decodeFromArchive(String form) throws UnsupportedEncodingException {
        return decodeGzip(deleteGZipHeader(form));
    }

    /**
     * Функция добавления заголовка
     *
     * @param form - Принимает форму в виде байтов
     * @return Возращает форму в виде байтов
     */
    public static byte[] addGZipHeader(byte[] form) {
        logger.debug("Adding BASE64 GZip header...");
        byte[] bytes = new byte[form.length + HEADER_LENGHT];
        // Header bytes go first and the payload after them, so the result length is form.length +
        // HEADER_LENGHT.
        System.arraycopy(GZIP_BYTES, 0, bytes, 0, HEADER_LENGHT);
        System.arraycopy(form, 0, bytes, HEADER_LENGHT, form.length);
        logger.debug("Done");
        return bytes;
    }

    /**
     * Функция добавления заголовка
     *
     * @param form - принимает форму в виде строки
     * @return возращает форму с заголовком.
     */
    public static String addGZipHeader(String form) {
        logger.debug("Adding BASE64 GZip header...");
        String str = GZIP_HEADER + form;
        logger.debug("Done");
        return str;
    }

    /**
     * Функция кодирования в BASE64
     *
     * @param - форма для кодирования
     * @return - закодированная форма
     * @throws UnsupportedEncodingException
     */
    public static byte[] encodeGZip(byte[] form) throws UnsupportedEncodingException {
        logger.debug("Encoding to  BASE64 GZip format...");
        // The encoded text is turned back into UTF-8 bytes so it can join the byte header.
        String encoded = Base64.encodeBytes(form, Base64.GZIP);
        logger.debug("Done");
        return encoded.getBytes(ENCODING);
    }

    /**
     * Функция кодирования в BASE64
     *
     * @param - форма для кодирования
     * @return - закодированная форма
     * @throws UnsupportedEncodingException
     */
    public static String encodeGZip(String form) throws UnsupportedEncodingException {
        logger.debug("Encoding to  BASE64 GZip format...");
        String encoded = Base64.encodeBytes(form.getBytes(ENCODING), Base64.GZIP);
        logger.debug("Done");
        return encoded;
    }

    /**
     * Публичная функция приготовления формы для загрузки в архив (кодирования и добавления заголовка)
     *
     * @param - форма для закодирования
     * @return - заготовки для загрузки в архив
     * @throws UnsupportedEncodingException
     */
    public static byte[] encodeToArchive(byte[] form) throws UnsupportedEncodingException {
        // Encoding comes first so the header itself stays unencoded.
        return addGZipHeader(encodeGZip(form));
    }

    /**
     * Публичная функция приготовления формы для загрузки в архив (кодирования и добавления заголовка)
     *
     * @param - форма для закодирования
     * @return - заготовки для загрузки в архив
     * @throws UnsupportedEncodingException
     */
    public static String encodeToArchive(String form) throws UnsupportedEncodingException {
        return addGZipHeader(encodeGZip(form));
    }

    /**
     * Функция загрузки файла
     *
     * @param - имя файла (с полным путем)
     * @return - форма в виде бинарного массива
     */
    public static byte[] loadFile(final String name) throws IOException {
        logger.debug("Loading file : " + name);
        InputStream in = null;
        byte[] data = null;
        try {
            in = new FileInputStream(name);
            // available() sets the buffer size and a single read fills it, so data may hold fewer
            // than av bytes; ld is only logged.
            int av = in.available();
            data = new byte[av];
            int ld = in.read(data);
            logger.debug("Loaded bytes : " + ld + " from " + av);

        } catch (IOException e) {
            logger.error(exceptionToString(e));
            throw e;
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return data;
    }

    /**
     * Функция сохранения файла
     *
     * @param - форма в виде бинарного массива
     * @param - имя файла (с полным путем)
     */
    public static void saveFile(final byte[] data, final String name) throws IOException {
        OutputStream out = null;
        try {
            File file = new File(name);
            out = new FileOutputStream(file);
            out.write(data);

        } catch (FileNotFoundException e) {
            logger.error(exceptionToString(e));
            throw e;
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Преобразование исключения в строку для вывода в лог
     *
     * @param Exception - преобразуемое исключение
     * @return Исключение в виде строки
     */
    public static String exceptionToString(final Exception e) {
        StringWriter outError = new StringWriter();
        PrintWriter errorWriter = new PrintWriter(outError);
        e.printStackTrace(errorWriter);
        return outError.toString();
    }

    /**
     * Вывод используемой памяти в лог
     *
     * @param - текст для метки
     */
    public static void logMemory(final String text) {
        Runtime s_runtime = Runtime.getRuntime();
        // Heap in use equals total minus free; for example 256 MB total and 100 MB free gives 156
        // MB.
        Long used_memory = s_runtime.totalMemory() - s_runtime.freeMemory();
        logger.debug(text + " memory in use : " + used_memory);
    }

    /**
     * Проверка наличия заголовка gzip
     *
     * @param Форма
     * @return Есть или нет заголовок
     */
    public static boolean isContainHeader(String data) {
        return data.contains(GZIP_HEADER);
    }

    /**
     * Проверка на два одинаковых заголовка
     *
     * @param Форма
     * @return Есть или нет заголовок
     */
    public static boolean isContainTwoHeader(String data) {
        int pos1 = data.indexOf(GZIP_HEADER);
        // Distinct first and last positions mean the header occurs at least twice.
        int pos2 = data.lastIndexOf(GZIP_HEADER);
        if (pos1 != pos2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Проверка на ошибку с гзипом
     *
     * @param Форма
     * @return Форма
     */
    public static String checkError(String data) {
        logger.debug("Checking error..");
        if (!isContainHeader(data)) {
            logger.debug("Hasn't header. Checking error");
            return addGZipHeader(data);
        }
        else if (isContainTwoHeader(data)) {
            logger.debug("Has 2 headers. Checking error");
            // Assumes one of the duplicate headers is at the very start of the string.
            return deleteGZipHeader(data);
        }
        return data;
    }
}
