/*
 * Carries the parameters for deleting a repository's volumes: the EC2 cloud and instance, the
 * host's SSH login details (user, port, key material), an OS path, an encryption flag and the
 * repository name. Each setter returns this so a caller can build the request in one chained
 * expression. Nothing here is validated.
 */
package com.company.product.services.backup.volume.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;

public class DeleteRepositoryVolumesRequest
{
	private AwsEc2Cloud cloud;
	private Ec2Instance instance;
	private String host;
	private String keyMaterial;
	private String osPath;
	/**
	 * Defaults to false until setEncrypted is called.
	 */
	private boolean encrypted;

	private String userName;
	/**
	 * A primitive, so it reads 0 when no port has been set.
	 */
	private int sshPort;

	public String getRepositoryName()
	{
		return repositoryName;
	}

	public DeleteRepositoryVolumesRequest setRepositoryName(String repositoryName)
	{
		this.repositoryName = repositoryName;
		return this;
	}

	/**
	 * Declared after its accessors; field order does not affect behaviour.
	 */
	private String repositoryName;

	public AwsEc2Cloud getCloud()
	{
		return cloud;
	}

	public DeleteRepositoryVolumesRequest setCloud(AwsEc2Cloud cloud)
	{
		this.cloud = cloud;
		return this;
	}

	public Ec2Instance getInstance()
	{
		return instance;
	}

	public DeleteRepositoryVolumesRequest setInstance(Ec2Instance instance)
	{
		this.instance = instance;
		return this;
	}

	public String getHost()
	{
		return host;
	}

	public DeleteRepositoryVolumesRequest setHost(String host)
	{
		this.host = host;
		return this;
	}

	public String getKeyMaterial()
	{
		return keyMaterial;
	}

	public DeleteRepositoryVolumesRequest setKeyMaterial(String keyMaterial)
	{
		this.keyMaterial = keyMaterial;
		return this;
	}

	public String getOsPath()
	{
		return osPath;
	}

	public DeleteRepositoryVolumesRequest setOsPath(String osPath)
	{
		this.osPath = osPath;
		return this;
	}

	public DeleteRepositoryVolumesRequest setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
		return this;
	}

	public boolean isEncrypted()
	{
		return encrypted;
	}

	public String getUserName()
	{
		return userName;
	}

	public DeleteRepositoryVolumesRequest setUserName(String userName)
	{
		this.userName = userName;
		return this;
	}

	public int getSshPort()
	{
		return sshPort;
	}

	public DeleteRepositoryVolumesRequest setSshPort(int sshPort)
	{
		this.sshPort = sshPort;
		return this;
	}
}
