/*
 * Represents an inclusive range of IP addresses written as two addresses joined by a hyphen, and
 * answers whether a given address falls inside it. The constructor resolves both ends and orders
 * them, and isIpRange compares addresses as unsigned big integers built from their raw bytes.
 */
package com.telmerex.ambientdata.web.filter;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class SubNetMask {

    private InetAddress higherIp;
    private InetAddress lowerIp;

    /**
     * Input that does not split into exactly two addresses throws UnknownHostException.
     */
    public SubNetMask(String mask) throws UnknownHostException {

        String[] masks = mask.split("-");

        if (masks.length == 2) {
            //We get here the two ips.
            InetAddress ip1 = InetAddress.getByName(masks[0].trim());
            InetAddress ip2 = InetAddress.getByName(masks[1].trim());

            //We need to identify the higher and lower range ip
            BigInteger bigIntegerIp1 = ipToBigInteger(ip1);
            BigInteger bigIntegerIp2 = ipToBigInteger(ip2);

            // Ends may be given in either order; equal ends fall to the else branch and make a
            // one-address range.
            if (bigIntegerIp1.compareTo(bigIntegerIp2) > 0) {
                this.higherIp = ip1;
                this.lowerIp = ip2;
            }
            else {
                this.higherIp = ip2;
                this.lowerIp = ip1;
            }
        }
        else {
            throw new UnknownHostException(mask);
        }
    }

    public InetAddress getHigherIp() {
        return higherIp;
    }

    public InetAddress getLowerIp() {
        return lowerIp;
    }

    private BigInteger ipToBigInteger(InetAddress ip) {

        BigInteger bigInteger = BigInteger.ZERO;
        byte[] octets = ip.getAddress();

        for (byte octet: octets) {
            bigInteger = bigInteger.shiftLeft(8);
            bigInteger = bigInteger.xor(new BigInteger((octet & 0xFF) +""));
        }
        return bigInteger;
    }

    public boolean isIpRange(InetAddress ipAddress) {
        if (ipAddress != null) {
            BigInteger ipLo = this.ipToBigInteger(this.lowerIp);
            BigInteger ipHi = this.ipToBigInteger(this.higherIp);
            BigInteger ipa = this.ipToBigInteger(ipAddress);

            // Both bounds are inclusive; a null address yields false.
            return (ipa.compareTo(ipLo) >= 0 && ipa.compareTo(ipHi) <= 0);
        }
        return false;
    }
}
