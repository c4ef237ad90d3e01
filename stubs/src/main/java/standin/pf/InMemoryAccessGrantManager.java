// Stand-in for the federation server's default access-grant storage (in memory), used when the config names
// no access-grant manager; not the real product.
package standin.pf;

import com.teltatec.sdk.accessgrant.AccessGrant;
import com.teltatec.sdk.accessgrant.AccessGrantAttributesHolder;
import com.teltatec.sdk.accessgrant.AccessGrantManager;
import com.teltatec.sdk.oauth20.Scope;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.sourceid.oauth20.token.TokenUtil;

public class InMemoryAccessGrantManager implements AccessGrantManager {

    private final Map<String, AccessGrant> grants = new ConcurrentHashMap<>();
    private final Map<String, AccessGrantAttributesHolder> attributes = new ConcurrentHashMap<>();

    @Override
    public void deleteExpiredGrants() {
        grants.values().removeIf(g -> g.getExpires() != null && g.getExpires() < System.currentTimeMillis());
    }

    private Collection<AccessGrant> find(Predicate<AccessGrant> test) {
        return grants.values().stream().filter(test).collect(Collectors.toList());
    }

    @Override
    public Collection<AccessGrant> getByClientId(String clientId) { return find(g -> g.getClientId().equals(clientId)); }

    @Override
    public AccessGrant getByGuid(String guid) { return guid == null ? null : grants.get(guid); }

    @Override
    public AccessGrant getByRefreshToken(String refreshToken) {
        String hashed = TokenUtil.digestToken(refreshToken);
        return find(g -> hashed.equals(g.getHashedRefreshTokenValue())).stream().findFirst().orElse(null);
    }

    @Override
    public Collection<AccessGrant> getByUserKey(String userKey) { return find(g -> userKey.equals(g.getUniqueUserIdentifer())); }

    @Override
    public AccessGrant getByUserKeyScopeClientIdGrantTypeContext(String userKey, Scope scope, String clientId,
            String grantType, String contextQualifier) {
        return find(g -> userKey.equals(g.getUniqueUserIdentifer()) && g.getClientId().equals(clientId)
                && g.getScope().hasAllScopes(scope) && g.getGrantType().equals(grantType)).stream().findFirst().orElse(null);
    }

    @Override
    public AccessGrantAttributesHolder getGrantAttributes(String guid) { return attributes.get(guid); }

    @Override
    public boolean isDataSourceInUse(String dataSourceId) { return false; }

    @Override
    public void revokeGrant(String guid) {
        grants.remove(guid);
        attributes.remove(guid);
    }

    @Override
    public void revokeGrant(String userKey, String guid) {
        if (grants.containsKey(guid) && userKey.equals(grants.get(guid).getUniqueUserIdentifer())) {
            revokeGrant(guid);
        }
    }

    @Override
    public void saveGrant(AccessGrant grant, AccessGrantAttributesHolder holder) {
        if (grant.getGuid() == null) {
            grant.setGuid(UUID.randomUUID().toString());
        }
        grants.put(grant.getGuid(), grant);
        attributes.put(grant.getGuid(), holder);
    }

    @Override
    public void updateGrantAttributes(String guid, AccessGrantAttributesHolder holder) { attributes.put(guid, holder); }

    @Override
    public void updateRefreshToken(AccessGrant grant) { grants.put(grant.getGuid(), grant); }
}
