/*
 * Holds one agent's login, office, token and society code as public mutable fields; toString joins
 * them with slashes and shows a fixed mask in place of the password.
 */
package fr.lannedor.rent.model;

public class AgentCredentials {
    public String username;
    public String password;
    public String office;
    public String token;
    public String societyCode;

    public AgentCredentials(String login, String pass, String office, String token, String societyCode) {
        this.username = login;
        this.password = pass;
        this.office = office;
        this.token = token;
        this.societyCode = societyCode;
    }

    @Override
    public String toString() {
        return username + "/?????/" + office + "/" + token + "/" + societyCode;
    }
}
