// Stand-in for the platform's filter that wraps every request in a KDHttpServletRequestWrapper
// before the filters after it see it.
package kd.bos.login.http;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class KDRequestWrapperFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        chain.doFilter(new KDHttpServletRequestWrapper((HttpServletRequest)request), response);
    }
}
