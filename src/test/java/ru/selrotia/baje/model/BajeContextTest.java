/*
 * Checks how BajeContext picks credentials: a Basic Authorization header wins over user and
 * password query parameters and is split at its first colon only. A request with neither, or with
 * a header that has no colon, throws RequestWithoutAuth.
 */
package ru.selrotia.baje.model;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import org.junit.Test;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;

public class BajeContextTest {

    /**
     * Builds a context holding only query parameters and headers; a null basicCredentials leaves
     * out the header, and a null user leaves out both parameters. Callers pass user:password as
     * plain text, and this method Base64-encodes it into the header.
     */
    private static BajeContext context(String basicCredentials, String user, String password) {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<>();
        if (user != null) {
            queryParams.add("user", user);
            queryParams.add("password", password);
        }
        return BajeContext.BajeContextBuilder.aProxyContext()
                .withRequestParams(RequestParams.RequestParamsBuilder.aRequestParams()
                        .withQueryParams(queryParams)
                        .withHeadersMap(basicCredentials == null
                                ? Collections.emptyMap()
                                : Collections.singletonMap("Authorization", "Basic " + Base64.getEncoder()
                                        .encodeToString(basicCredentials.getBytes(StandardCharsets.UTF_8))))
                        .build())
                .build();
    }

    @Test
    public void basicHeaderWinsOverParametersAndKeepsColonsInPassword() throws RequestWithoutAuth {
        // "reader:pa:ss" splits into reader and pa:ss, so only the first colon separates user from
        // password.
        UserPassword fromHeader = context("reader:pa:ss", "writer", "writer-secret").getUserPasswordFromContext();
        assertThat(fromHeader.getUser()).isEqualTo("reader");
        assertThat(fromHeader.getPassword()).isEqualTo("pa:ss");

        UserPassword fromParameters = context(null, "writer", "writer-secret").getUserPasswordFromContext();
        assertThat(fromParameters.getUser()).isEqualTo("writer");
        assertThat(fromParameters.getPassword()).isEqualTo("writer-secret");
    }

    @Test
    public void noCredentialsThrowsRequestWithoutAuth() {
        assertThat(catchThrowable(() -> context(null, null, null).getUserPasswordFromContext()))
                .isInstanceOf(RequestWithoutAuth.class);
        // A decoded header with no colon yields no password and counts as missing credentials, and
        // with no parameters there is nothing to fall back on.
        assertThat(catchThrowable(() -> context("reader", null, null).getUserPasswordFromContext()))
                .isInstanceOf(RequestWithoutAuth.class);
    }
}
