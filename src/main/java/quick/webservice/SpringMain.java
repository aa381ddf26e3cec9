/*
 * Loads beans.xml from the classpath, takes the webServiceClient bean into the static ws field and
 * sets its default URI; ws stays null until init runs.
 */
package quick.webservice;

import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SpringMain {
  protected static AbstractApplicationContext ctx = null;
  
  public static WebServiceClient ws;
  
  public static void init(String uri){
    ctx = new ClassPathXmlApplicationContext(new String[] {"beans.xml"});
    ws  = (WebServiceClient) ctx.getBean("webServiceClient");      
    ws.setDefaultUri(uri);
  }
}
