/*
 * A front end that writes to the process console from System.console(). Each message becomes one
 * timestamped line from shortFormat(), and info() prints a fixed startup banner followed by the
 * working directory and the PSE, CDCP and local DB endpoints.
 */
package cz.px.ks.ui.console;

import cz.px.ks.ui.ConfigInfo;
import cz.px.ks.ui.FrontEnd;
import cz.px.ks.ui.Message;

import java.io.Console;

public class ConsoleHandler implements FrontEnd {

    Console console;

    public ConsoleHandler() {
        // System.console() returns null when no interactive terminal is attached, so this handler
        // needs one.
        this.console = System.console();
    }

    @Override
    public void status() {
        // no-op
    }

    @Override
    public void show() {

    }

    @Override
    public void message(Message message) {
        console.printf("%s%n", message.shortFormat());
    }

    @Override
    public void info(ConfigInfo info) {
        console.printf("Spuštěn KS, verze 7.0%n");
        console.printf("Pracovní adresář: %s%n", info.workingDirectory);
        console.printf("PSE Server:  %s%n", info.pseEndpoint);
        console.printf("CDCP Server: %s%n", info.cdcpEndpoint);
        console.printf("Lokální DB Server: %s%n", info.dbServerUrl);
    }

}
