/* Stand-in for the maker's utility library: cached JAXB contexts and file (un)marshalling. */
package com.telmerex.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.transform.stream.StreamSource;

public final class JAXBUtil {

    private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

    private JAXBUtil() {
    }

    public static JAXBContext getContext(Class<?> type) throws JAXBException {
        JAXBContext context = CONTEXTS.get(type);
        if (context == null) {
            context = JAXBContext.newInstance(type);
            CONTEXTS.putIfAbsent(type, context);
        }
        return context;
    }

    /** Marshals as UTF-8 into a temporary file beside the target, then moves it over the target. */
    public static void marshalToFile(Object object, File file) throws JAXBException, IOException {
        Path target = file.toPath().toAbsolutePath();
        Files.createDirectories(target.getParent());
        Path temp = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
        try {
            Marshaller marshaller = getContext(object.getClass()).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            try (OutputStream out = Files.newOutputStream(temp)) {
                marshaller.marshal(object, out);
            }
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /** Reads the file as the given type (root element or not). */
    public static <T> T unmarshalFromFile(Class<T> type, File file) throws JAXBException, IOException {
        return getContext(type).createUnmarshaller().unmarshal(new StreamSource(file), type).getValue();
    }
}
