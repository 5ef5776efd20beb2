/*
 * Exposes GET /api with cross-origin requests allowed, passing the Spring model and the response,
 * wrapped in WrappedHttpResponseImpl, to the inherited handleGetIndex and returning the view name
 * it gives.
 */
package com.company.product.ui.actions;

import com.company.product.direct.WrappedHttpResponseImpl;
import com.company.product.direct.server.controller.AbstractExtDirectApiController;

import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/api")
public class ExtDirectApiController extends AbstractExtDirectApiController {

    @CrossOrigin
    @RequestMapping(method = RequestMethod.GET)
    public String getIndex(Locale locale, Model model, HttpServletResponse response) {
        return handleGetIndex(model, new WrappedHttpResponseImpl(response));
    }

}
