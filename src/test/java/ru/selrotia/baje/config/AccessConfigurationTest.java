/*
 * Checks that AccessConfiguration.authGate refuses an access_type it has no gate for, throwing
 * BadAccessTypeConfiguration whose message is the bad value, here file.
 */
package ru.selrotia.baje.config;

import com.typesafe.config.ConfigFactory;

import org.junit.Test;

import ru.selrotia.baje.auth.BadAccessTypeConfiguration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;

public class AccessConfigurationTest {

    @Test
    public void unknownAccessTypeStopsStartup() {
        assertThat(catchThrowable(() -> new AccessConfiguration().authGate(ConfigFactory.parseString("access_type = file"))))
                .isInstanceOf(BadAccessTypeConfiguration.class)
                .hasMessage("file");
    }
}
