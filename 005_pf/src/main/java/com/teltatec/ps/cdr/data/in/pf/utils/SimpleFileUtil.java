package com.teltatec.ps.cdr.data.in.pf.utils;

import com.teltatec.configservice.impl.JbossSysDirInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for simple file writes and config file paths.
 */
public final class SimpleFileUtil {
    
    public static final String LINE_BREAK = System.getProperty("line.separator", "\n");
    
    private static final Log LOGGER = LogFactory.getLog(SimpleFileUtil.class);
    
    /**
     * Private constructor to prevent instantiation.
     */
    private SimpleFileUtil() {
    }
    
    /**
     * Writes a byte array to a file.
     * @param file
     * @param content
     * @throws java.io.IOException
     */
    public static void writeFile(File file, byte[] content) throws IOException {
        File canonicalFile = file.getCanonicalFile();
        File parentFile = canonicalFile.getParentFile();
        
        if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
            throw new IOException("Cannot create parent folder: " + parentFile.getAbsolutePath());
        }
        
        if (!canonicalFile.exists() && !canonicalFile.createNewFile()) {
            throw new IOException("Cannot create file: " + canonicalFile.getAbsolutePath());
        }
        
        if (!canonicalFile.isDirectory()) {
            try (OutputStream fileOutputStream = Files.newOutputStream(Paths.get(canonicalFile.getPath()))) {
                if (content != null) {
                    fileOutputStream.write(content);
                }
            }
        }
    }
    
    /**
     * Return the file path in the data dir
     * @param dataHolderConfigFileName
     * @return
     */
    public static String getDataHolderConfigFileNameWithPath(String dataHolderConfigFileName) {
        JbossSysDirInfo jbossDir = new JbossSysDirInfo();
        String dataFileName = jbossDir.getDataDirectory() + File.separator + dataHolderConfigFileName;
        LOGGER.debug("Returning: " + dataFileName);
        return dataFileName;
    }
    
    /**
     * Return the file path in the data folder if it exists, otherwise the path in the config folder
     * @param dataHolderConfigFileName
     * @return
     */
    public static String findDataHolderConfigFileNameWithPath(String dataHolderConfigFileName) {
        JbossSysDirInfo jbossDir = new JbossSysDirInfo();
        
        String dataFileName = jbossDir.getDataDirectory() + File.separator + dataHolderConfigFileName;

        if (new File(dataFileName).exists()) {
            LOGGER.debug("Data config found, returning: " + dataFileName);
            return dataFileName;
        }
        
        LOGGER.debug("Data config not found: " + dataFileName);
        
        String confFileName = jbossDir.getConfigDirectory() + File.separator + dataHolderConfigFileName;
        LOGGER.debug("Attemping to read config from conf folder: " + confFileName);
        
        return confFileName;
    }
}
