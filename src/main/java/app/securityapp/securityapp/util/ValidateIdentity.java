/*
 * Checks a ten-digit identity number against a weighted check-digit rule, and prints a message and
 * returns false for any other input, including non-numeric text or null.
 */
package app.securityapp.securityapp.util;

public class ValidateIdentity {

    public static boolean validar_cedula(final String cedula) {
        boolean validacion=false;
        try {
            if (cedula.length()==10){
                int tercerDigito= Integer.parseInt(cedula.substring(2,3));
                if (tercerDigito<6){
                // Coeficientes de validación cédula
                // El decimo digito se lo considera dígito verificador
                int[] coefValCedula= { 2, 1, 2, 1, 2, 1, 2, 1, 2};
                int verificador = Integer.parseInt(cedula.substring(9,10));
                int suma = 0;
                int digito = 0;
                for (int i = 0; i < (cedula.length()-1); i++) {
                    digito =Integer.parseInt( cedula.substring(i,i+1))*coefValCedula[i];
                    // Each of the first nine digits is multiplied by 2 or 1 in turn, and a
                    // two-digit product adds its digits, so 7×2=14 counts as 1+4=5.
                    suma += ((digito % 10) + (digito / 10));
                }

                // The tenth digit must equal ten minus the last digit of the sum, or be 0 when
                // that last digit is 0; for example, a sum of 23 requires 7.
                if ((suma % 10 == 0) && (suma % 10 == verificador) || //Caso especial de verificacion.
                         (10-(suma % 10)) == verificador){
                    validacion = true;
                }
                }
            }
        } catch (NumberFormatException nfe){
            //Error de conversion..uno de los datos no es numerico
        } catch (Exception err){
            System.out.println("Una excepcion ocurrio en el proceso de validadcion");
        }
        if (!validacion){
            System.out.println("La Cédula ingresada es Incorrecta");
        }
        return validacion;
    }
}
