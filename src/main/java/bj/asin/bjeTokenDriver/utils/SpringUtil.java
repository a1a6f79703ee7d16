/*
 * Gives static access to the Spring ApplicationContext for code that Spring does not inject.
 * Spring creates this @Component and calls setApplicationContext during startup, which stores the
 * context in a static field. The static helpers then delegate to that context. Before that point,
 * the getBean variants throw IllegalStateException, containsBean answers false, and isInitialized
 * reports whether the context is set.
 */
package bj.asin.bjeTokenDriver.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class SpringUtil implements ApplicationContextAware {

    /**
     * Static, so callers need no instance. Only the instance callback writes it, and if several
     * contexts create this bean, the last one set wins.
     */
    private static ApplicationContext applicationContext;

    /**
     * Récupère un bean par sa classe
     * @param beanClass La classe du bean à récupérer
     * @param <T>          Type de retour
     * @return le bean correspondant
     */
    public static <T> T getBean(Class<T> beanClass) {
        // Fails with a clear message instead of a NullPointerException when called before startup
        // has injected the context.
        if (applicationContext == null) {
            throw new IllegalStateException("ApplicationContext n'est pas encore initialisé");
        }
        return applicationContext.getBean(beanClass);
    }

    /**
     * Récupère un bean par son nom
     * @param beanName Le nom du bean à récupérer
     * @return le bean correspondant
     */
    public static Object getBean(String beanName) {
        if (applicationContext == null) {
            throw new IllegalStateException("ApplicationContext n'est pas encore initialisé");
        }
        return applicationContext.getBean(beanName);
    }

    /**
     * Récupère un bean par son nom et sa classe
     * @param beanName Le nom du bean
     * @param beanClass La classe attendue
     * @param <T>          Type de retour
     * @return le bean correspondant
     */
    public static <T> T getBean(String beanName, Class<T> beanClass) {
        if (applicationContext == null) {
            throw new IllegalStateException("ApplicationContext n'est pas encore initialisé");
        }
        return applicationContext.getBean(beanName, beanClass);
    }

    /**
     * Vérifie si un bean existe par son nom
     * @param beanName Le nom du bean à vérifier
     * @return true si le bean existe, sinon false
     */
    public static boolean containsBean(String beanName) {
        // Returns false before initialisation instead of throwing, so it can be used as a probe
        // during startup.
        if (applicationContext == null) {
            return false;
        }
        return applicationContext.containsBean(beanName);
    }

    /**
     * Returns null until setApplicationContext has run.
     */
    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * Vérifie si le contexte Spring est initialisé
     * @return true si initialisé, false sinon
     */
    public static boolean isInitialized() {
        return applicationContext != null;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // An instance callback writes the static field, which links the Spring-managed bean to the
        // static helpers.
        SpringUtil.applicationContext = applicationContext;
    }
}
