/*
 * Maps one team channel to a row that belongs to a required team, with details such as web url,
 * email, description, membership type and a default favorite flag. The team is both the channel's
 * parent and the source of its accessibility, so a channel is never accessible inside an
 * inaccessible team. Added and updated times go through the custom date type named in @Type.
 */
package com.company.product.hypervisors.office365.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A standard channel of a team. The guid is the channel id in Microsoft Graph; with the team it
 * identifies the channel.
 */
@Entity
@Table(name = "office365_TeamChannels")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class TeamChannel implements Identifiable, Hierarchical {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Required and loaded lazily; getParent returns this object and isAccessible calls into it,
     * which may load it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TeamId", nullable = false)
    private Team team;

    @Basic
    @Column(name = "Guid", nullable = false)
    private String guid;

    @Basic
    @Column(name = "Name", nullable = true)
    private String name;

    @Basic
    @Column(name = "WebUrl", nullable = true)
    private String webUrl;

    @Basic
    @Column(name = "Email", nullable = true)
    private String email;

    /**
     * The column is declared with a length of 1024 characters.
     */
    @Basic
    @Column(name = "Description", nullable = true, length = 1024)
    private String description;

    @Basic
    @Column(name = "MembershipType", nullable = true)
    private String membershipType;

    /**
     * A Boolean wrapper, so it may be null, and Lombok names its accessors getIsFavoriteByDefault
     * and setIsFavoriteByDefault.
     */
    @Basic
    @Column(name = "IsFavoriteByDefault", nullable = true)
    private Boolean isFavoriteByDefault;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // Kept by hand as a void override of the interface method, so unlike the other setters it
        // cannot be chained.
        this.condition = condition;
    }

    @Override
    public Hierarchical getParent() {
        return team;
    }

    /**
     * A channel is accessible when it is normal itself and its team is accessible.
     */
    @Override
    public boolean isAccessible() {
        // The condition check runs first and short-circuits, so a null or non-normal condition
        // returns false without loading the team.
        return condition != null && condition.isNormal() && team.isAccessible();
    }

    @Override
    public String toString() {
        // Prints only plain columns and leaves out the lazy team, so calling it never triggers a
        // load.
        return "TeamChannel{" +
                "id=" + id +
                ", guid='" + guid + '\'' +
                ", name='" + name + '\'' +
                ", membershipType='" + membershipType + '\'' +
                ", condition=" + condition +
                '}';
    }
}
