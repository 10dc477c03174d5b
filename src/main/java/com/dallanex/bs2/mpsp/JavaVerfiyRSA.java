/*
 * Builds openssl rsautl command lines that sign a file with an RSA private key or recover signed
 * data with an RSA public key, and hands each line to JavaOpensslCAShell.exec. Paths come from
 * ReadConfig: the openssl directory is prefixed to the executable name, and the certificate
 * directory is used only by main. Verification reads openssl's output back from a temporary file.
 */
package com.dallanex.bs2.mpsp;

import com.bs2.core.UtilLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.logging.Log;

public class JavaVerfiyRSA {

        private static final Log _log = UtilLog
                .getLog(JavaOpensslCAShell.class);

        static final int BUFFER_SIZE = 1000;

        /**
         * Read again for each new instance, since each ReadConfigproperties call reloads the
         * properties. The value is joined straight onto "openssl.exe" with no separator, so it
         * must end with one.
         */
        private String _WorkPath = ReadConfig.ReadConfigproperties().get_WorkPath();

        /**
         * Static, so it is read once when the class is first initialised.
         */
        private static String _CertPath = ReadConfig.ReadConfigproperties().get_CertPath();

        public static void main(String[] args) {
            JavaVerfiyRSA jvfr = new JavaVerfiyRSA();
            jvfr.SignPRSA(_CertPath+"neng_DSAprivatekey.pem", _CertPath+"pwd.txt", _CertPath+"pSign.txt");
        }

        //P_RSA签名
        public boolean SignPRSA(String keyfile,String file,String usrfile){
            StringBuffer cmd = new StringBuffer(1024);
            cmd.append(_WorkPath);
            cmd.append("openssl.exe rsautl -sign -inkey  ");
            cmd.append(keyfile);
            cmd.append(" -in ");
            cmd.append(file);
            cmd.append(" -out ");
            cmd.append(usrfile);
            // The exec result is returned unchanged, and both branches print the command.
            boolean rc = new JavaOpensslCAShell().exec(cmd.toString(), null);
            if (!rc) {
                _log.warn("make_p10()...FAIL ");

                System.out.println(cmd);
              } else {
                  System.out.println(cmd.toString());

              }
            return rc;
        }

        //RSA签名
        public boolean SignRSA(){
            return false ;

        }

        public String SignRSA(String data,String file){
            return file ;
        }

        // RAS验签
        // data: the signature file as SignPRSA writes it; file: the RSA public key file
        // returns the text that the signature recovers, or null
        public String VerfiyRSA(String data, String file) {
            try {
                // createTempFile makes an empty file, so if openssl writes nothing the length
                // check below sees zero and returns null.
                File out = File.createTempFile("verfiy", ".txt");
                try {
                    StringBuffer cmd = new StringBuffer(1024);
                    cmd.append(_WorkPath);
                    cmd.append("openssl.exe rsautl -verify -pubin -inkey ");
                    cmd.append(file);
                    cmd.append(" -in ");
                    cmd.append(data);
                    cmd.append(" -out ");
                    cmd.append(out.getPath());
                    // The exec result is not checked here; success is judged only by whether the
                    // output file has any content.
                    new JavaOpensslCAShell().exec(cmd.toString(), null);
                    byte[] text = Files.readAllBytes(out.toPath());
                    // Bytes are decoded with the platform default charset.
                    return text.length == 0 ? null : new String(text);
                } finally {
                    // Runs after the read or any exception, so the temporary file is removed in
                    // both cases.
                    out.delete();
                }
            } catch (IOException e) {
                _log.warn("VerfiyRSA()...FAIL " + e);
                return null;
            }
        }

}
