/*
 * Keeps every path it inherits from UrlProvider, overriding none of them.
 */
package co.mellevel.lib.vip.api;

public class DefaultUrlProvider extends UrlProvider {

}
